/*
 * Adds no members of its own; it only extends BaseView as the presenter's view type.
 */
package vn.garritia.sdk.ui.payment;

import vn.garritia.sdk.ui.base.BaseView;

public interface PaymentView extends BaseView {
}
