package app.voice;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Listener for command icons loaded from a URL; the display options already show default_command
 * while loading and on failure, so it adds nothing.
 */
public class IconLoadListener extends SimpleImageLoadingListener {
}
