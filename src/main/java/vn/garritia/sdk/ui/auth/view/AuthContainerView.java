/*
 * Marker view for the auth container, adding nothing beyond BaseView.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface AuthContainerView extends BaseView {
}
