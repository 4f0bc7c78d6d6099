/*
 * Adds nothing to FileProvider; all behavior comes from the base class.
 */
package vn.garritia.sdk.helpers;

import androidx.core.content.FileProvider;

public class SdkFileProvider extends FileProvider {
}
