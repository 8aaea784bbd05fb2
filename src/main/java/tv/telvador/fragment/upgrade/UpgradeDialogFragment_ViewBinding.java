/*
 * Butter Knife view binding for UpgradeDialogFragment, created when the fragment calls
 * ButterKnife.bind in onCreateView. The constructor looks up the required views, assigns them to
 * the fragment's fields and routes the two button clicks to the fragment's handlers. unbind,
 * called from onDestroyView, clears those fields and listeners. It may run only once.
 */
package tv.telvador.fragment.upgrade;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.telvador.R;

public class UpgradeDialogFragment_ViewBinding implements Unbinder {
  private UpgradeDialogFragment target;

  private View viewUpgradeLater;

  private View viewUpgradeNow;

  @UiThread
  public UpgradeDialogFragment_ViewBinding(final UpgradeDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or of the wrong type, and names the field
    // in the message.
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'mDescription'", TextView.class);
    target.mVersion = Utils.findRequiredViewAsType(source, R.id.txt_version, "field 'mVersion'", TextView.class);
    View viewSource = Utils.findRequiredView(source, R.id.btn_upgrade_later, "field 'mUpgradeLater' and method 'onCancelUpgradeClick'");
    target.mUpgradeLater = Utils.castView(viewSource, R.id.btn_upgrade_later, "field 'mUpgradeLater'", ImageButton.class);
    viewUpgradeLater = viewSource;
    // DebouncingOnClickListener suppresses rapid repeated clicks before calling the handler.
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelUpgradeClick();
      }
    });
    // The "now" button has a click handler but no field in the fragment.
    viewSource = Utils.findRequiredView(source, R.id.btn_upgrade_now, "method 'onUpgradeClick'");
    viewUpgradeNow = viewSource;
    viewSource.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpgradeClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeDialogFragment target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDescription = null;
    target.mVersion = null;
    target.mUpgradeLater = null;

    // Removing the listeners stops the views from keeping the fragment reachable after its view is
    // destroyed.
    viewUpgradeLater.setOnClickListener(null);
    viewUpgradeLater = null;
    viewUpgradeNow.setOnClickListener(null);
    viewUpgradeNow = null;
  }
}
