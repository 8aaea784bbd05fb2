/*
 * Dialog that offers an app update. onCreate creates an UpgradeAPI and observes its LiveData,
 * which only gets a value once an update is needed and its APK has been downloaded. onBindView
 * fills the version and description and hides the "later" button for forced updates. The "now"
 * button starts the system package installer on the downloaded file. Dismissing the dialog during
 * a forced update finishes the host Activity.
 */
package tv.telvador.fragment.upgrade;

import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.gcssloop.logger.Logger;

import java.io.File;
import java.util.Objects;

import tv.telvador.R;
import tv.telvador.api.UpgradeAPI;
import tv.telvador.bean.UpgradeInfo;

public class UpgradeDialogFragment extends DialogFragment {


    private Unbinder mUnbinder;

    @BindView(R.id.txt_description)
    TextView mDescription;

    @BindView(R.id.txt_version)
    TextView mVersion;

    @BindView(R.id.btn_upgrade_later)
    ImageButton mUpgradeLater;

    UpgradeAPI mUpgradeAPI;

    private UpgradeInfo mUpgradeInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Upgrade_Dialog_Style);
        mUpgradeAPI = new UpgradeAPI(getContext());
        // The observer is bound to the fragment lifecycle, so LiveData delivers only while the
        // fragment is started, after onCreateView has bound the views.
        mUpgradeAPI.getUpgradeInfo().observe(this, new Observer<UpgradeInfo>() {
            @Override
            public void onChanged(@Nullable UpgradeInfo upgradeInfo) {
                onBindView(upgradeInfo);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_upgrade_dialog, container, false);
        mUnbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With no upgrade info nothing happens. For a forced update, closing the dialog also
        // closes the Activity, so the app cannot be used without updating.
        if (mUpgradeInfo == null) {
            return;
        }

        if (mUpgradeInfo.isForceUpdate()) {
            getActivity().finish();
        }
    }

    private void onBindView(UpgradeInfo upgradeInfo) {
        mUpgradeInfo = upgradeInfo;
        Logger.i("mUpgradeInfo = " + mUpgradeInfo);
        if (mUpgradeInfo == null) {
            return;
        }
        if (upgradeInfo.isForceUpdate()) {
            // Forced updates hide "later", so the only way out is to upgrade or dismiss, which
            // ends the Activity.
            mUpgradeLater.setVisibility(View.GONE);
        } else {
            mUpgradeLater.setVisibility(View.VISIBLE);
        }
        if (upgradeInfo.getLatestVersion() != null) {
            mVersion.setText(upgradeInfo.getLatestVersion());
        }
        if (upgradeInfo.getDescription() != null) {
            mDescription.setText(upgradeInfo.getDescription());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    @OnClick(R.id.btn_upgrade_now)
    void onUpgradeClick() {
        if (mUpgradeInfo == null) {
            return;
        }
        // This url is the local APK path that UpgradeAPI.downloadVersion put in place of the
        // server url.
        String url = mUpgradeInfo.getUrl();
        if (url == null) {
            return;
        }
        installApk(url);
    }

    @OnClick(R.id.btn_upgrade_later)
    void onCancelUpgradeClick() {
        dismiss();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Logger.i("onCancel");
        // Back or an outside touch also goes through dismiss, which triggers onDismiss.
        dismiss();
    }

    @Override
    public void dismiss() {
        // super.dismiss is only called while the fragment is attached to a FragmentManager.
        if (getFragmentManager() != null)
            super.dismiss();
    }

    private void installApk(String url) {
        // 通过url拿文件
        File file = new File(url);

        // 跳意图
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 文件访问的授权 getUriForFile(第二个参数需要和manifest中的authorities保持一致)
            uri = FileProvider.getUriForFile(getContext(), Objects.requireNonNull(getContext()).getPackageName() + ".fileprovider", file);
        } else {
            // NEW_TASK lets the installer start as its own task on older versions.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(file);
        }
        // 调用安装器
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        Objects.requireNonNull(getActivity()).startActivity(intent);
    }
}
