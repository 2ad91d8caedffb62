package com.prirovio.language;

/**
 * The edit that comments or uncomments a selection.
 */
public class CommentResult {
}
