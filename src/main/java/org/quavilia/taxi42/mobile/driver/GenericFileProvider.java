package org.quavilia.taxi42.mobile.driver;

import androidx.core.content.FileProvider;

/**
 * Shares the app's files (the zipped log) with other apps under the authority
 * "&lt;package&gt;.provider".
 */
public class GenericFileProvider extends FileProvider {
}
