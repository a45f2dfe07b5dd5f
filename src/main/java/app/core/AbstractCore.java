package app.core;

/**
 * Cannot be instantiated directly and declares no members, so subclasses inherit only what
 * CoreBase provides.
 */
abstract public class AbstractCore extends CoreBase{

}
