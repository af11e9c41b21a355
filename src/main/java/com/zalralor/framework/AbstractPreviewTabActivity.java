/*
 * Adds no members to AbstractFragmentTabActivity; it only names a separate subtype.
 */
package com.zalralor.framework;

public class AbstractPreviewTabActivity extends AbstractFragmentTabActivity {
}
