package com.bratetix.sdk.media;

/**
 * The app's video window, handed to the engine when a player is initialized.
 */
public class VideoWindowImpl {
}
