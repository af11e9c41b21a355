/*
 * Reuses the comments list, but returns an empty background image URL.
 */
package com.zalralor.app_553;

public class CommentsExtension extends CommentsList {


    @Override
    protected String getBackgroundImageUrl() {
        return "";
    }
}
