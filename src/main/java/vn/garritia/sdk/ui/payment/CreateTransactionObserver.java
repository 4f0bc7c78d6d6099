/*
 * Handles the server's reply to a transaction-creation request and, when its status is true, moves
 * the payment on to the billing purchase step. It writes the returned transaction id and product
 * id into the presenter's package-private fields, logs an initiated-checkout event, then asks the
 * presenter to query and buy that product using order_id from the original request map. A false
 * status or a stream error only shows an error toast from here.
 */
package vn.garritia.sdk.ui.payment;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;
import java.util.Objects;

import vn.garritia.sdk.data.model.TransactionResponse;
import vn.garritia.sdk.ui.widget.CustomToast;

class CreateTransactionObserver implements Observer<TransactionResponse> {
    final PaymentPresenter presenter;
    final Map params ;

    CreateTransactionObserver(PaymentPresenter presenter, Map params) {
        this.presenter = presenter;
        this.params = params;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(TransactionResponse transactionResponse) {
        if (transactionResponse.getStatus()) {
            // get product code from transaction
            String productId = transactionResponse.getData().getProductId();
            // These fields must be set before queryAndPurchaseProduct runs, because it hands
            // mProductId on to the model's purchase call.
            presenter.mTransactionId = transactionResponse.getData().getTransactionId();
            presenter.mProductId = productId;

            String productType = presenter.returnTypeProduct(productId);

            presenter.logInitiatedCheckoutEvent(params, transactionResponse);

            if (productId != null && !productId.isEmpty()) {
                // query product and request purchase
                presenter.queryAndPurchaseProduct(productId, productType, Objects.requireNonNull(Objects.requireNonNull(params.get("order_id")).toString()),
                        presenter.mTransactionId, productId);

            }

        } else {
            CustomToast.showToast(presenter.activity, transactionResponse.getMessage(), CustomToast.ERROR);
        }
    }

    @Override
    public void onError(Throwable e) {
        CustomToast.showToast(presenter.activity, e.getMessage(), CustomToast.ERROR);
    }

    @Override
    public void onComplete() {
    }
}
