/*
 * Abstract view model that adapts items to a View. Subclasses attach to a parent group, expose an
 * item count, a model and two presenters, and implement release.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewAdapterBase extends ViewModelBase {
    public ViewAdapterBase(ViewModelConfig config) {
        super(config);
    }

    public abstract void attachTo(ViewGroup parent, AttachContext attachContext);

    public abstract int getItemCount();

    public abstract ItemModel getModel();

    public abstract Presenter getPrimaryPresenter();

    public abstract Presenter getSecondaryPresenter();

    public abstract View getView();

    public abstract void release();
}
