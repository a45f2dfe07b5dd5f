package app.core;

/**
 * The base that AbstractCore extends; it holds nothing of its own.
 */
public class CoreBase {

}
