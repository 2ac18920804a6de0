/*
 * Shows the retailer's settings screen and handles its actions: bank account, password, about,
 * service call, viewing the own account, logout and app update. One shared click listener
 * dispatches on view id to start activities or mutate the static Current state. The update path
 * runs Current.requestUpdate, then a confirm dialog posted to the main looper, then an AsyncTask
 * that calls downLoadFile, checks the result with matchesInstalledPackage and hands it to
 * openFile. onResume refills the bank and account fields from Current.user each time the fragment
 * returns to the foreground.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.so.utils.Utils;
import com.zh.bh.data.EmployeeData;
import com.zh.bh.data.PointProduct;
import com.zh.bhmm.retailer.Current;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.ZHSettingAboutActivity;
import com.zh.bhmm.retailer.ZHSettingBankAccListActivity;
import com.zh.bhmm.retailer.ZHSettingPWMDFEditActivity;
import com.zh.bhmm.retailer.ZHStoreEmployeeViewActivity;
import com.zh.fragments.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class FragmentSettingMain extends BaseFragment {

	/**
	 * One listener is bound to every clickable id in onViewCreated, so a new option needs both a
	 * bindClick call and a branch here; unmatched ids are ignored.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.id_setting_option_bank) {
				startActivity(new Intent(v.getContext(),
						ZHSettingBankAccListActivity.class));
			} else if (v.getId() == R.id.id_setting_option_service) {// 服务电话
				// ACTION_CALL places the call directly instead of opening the dialer, which on
				// Android requires the CALL_PHONE permission.
				Intent intent = new Intent(
						Intent.ACTION_CALL,
						Uri.parse("tel:"
								+ getString(R.string.label_setting_service_tel)));
				startActivity(intent);
			} else if (v.getId() == R.id.id_setting_option_password) {
				startActivity(new Intent(v.getContext(),
						ZHSettingPWMDFEditActivity.class));
			} else if (v.getId() == R.id.id_setting_option_about) {
				startActivity(new Intent(v.getContext(),
						ZHSettingAboutActivity.class));
			} else if (v.getId() == R.id.id_setting_button_logout) {
				// Logout clears the member and the scanned product codes before finishing the host
				// activity, so no leftover state reaches the next login.
				Current.clearCurrentMember();
				PointProduct.clearScanProducts(0);// 清楚掉已有的有效积分产品码
				getActivity().finish();
			} else if (v.getId() == R.id.id_setting_option_update
					|| v.getId() == R.id.id_setting_button_update) {
				// The update option and the update button share this branch.
				Current.requestUpdate(v.getContext(), new Current.UpdateListener() {
					@Override
					public void onVersionNew(final String vName,
							final String url) {
						// An empty version name from the update check shows nothing at all.
						if (!TextUtils.isEmpty(vName)) {
							// Compares the installed version name with the offered one ignoring
							// case, so "1.2" against "1.2" gives the up-to-date toast and "1.2"
							// against "1.3" offers the download.
							if (Utils.getVersionName(getActivity())
									.equalsIgnoreCase(vName)) {
								Utils.toastLong(getActivity(),
										R.string.msg_version_up_to_date);
							} else {
								// Posting through a Handler on the main looper builds and shows
								// the dialog on the UI thread, whichever thread delivers the
								// callback.
								new Handler(getActivity().getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(
														getActivity())
														.setTitle("有新版本")
														.setMessage(
																"是否马上下载新版本"
																		+ vName
																		+ "?")
														.setNegativeButton(
																R.string.button_cancel,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {

																	}
																})
														.setPositiveButton(
																R.string.button_ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		/**
																		 * 启动异步线程进行升级
																		 */
																		new AsyncTask<String, Void, String>() {
																			@Override
																			protected String doInBackground(
																					String... params) {
																				Utils.toastShort(
																						getActivity(),
																						"文件后台下载中，请勿退出App。");
																				// The file comes back non-null whenever it could be
																				// created on disk, even if the transfer wrote
																				// nothing, so the existence check alone cannot prove
																				// a complete download.
																				File fileFinal = downLoadFile(
																						url,
																						vName);
																				if (fileFinal == null
																						|| !fileFinal
																								.exists()) {// 更新文件未下载完成重试
																					Utils.toastShort(
																							getActivity(),
																							"更新文件下载失败，请稍后重试。");
																				} else if (!matchesInstalledPackage(fileFinal)) {
																					Utils.toastShort(
																							getActivity(),
																							"更新文件下载失败，请稍后重试。");
																				} else {
																					openFile(fileFinal);
																				}
																				return null;
																			}

																			@Override
																			protected void onPostExecute(
																					String result) {
																				super.onPostExecute(result);
																			}
																		}.execute();
																	}
																}).show();
											}
										});
							}
						}
					}
				});
			} else if (v.getId() == R.id.id_setting_acc_name) {// 以员工视图查看当前账号
				// The record is handed over through static Current fields, not intent extras, so
				// they must be set before startActivity.
				Current.employeeEditing = new EmployeeData();
				Current.employeeEditing.name = Current.user.userName;
				Current.employeeEditing.phone = Current.userPhone;
				Current.employeeEditing.isUse = true;
				Current.isSelf = true;
				startActivity(new Intent(v.getContext(),
						ZHStoreEmployeeViewActivity.class));
			}
		}
	};

	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_setting_main;
	}

	@Override
	public void onViewCreated(View rootView) {
		super.onViewCreated(rootView);

		bindClick(R.id.id_setting_option_bank, ocl);
		bindClick(R.id.id_setting_option_password, ocl);
		bindClick(R.id.id_setting_option_about, ocl);
		bindClick(R.id.id_setting_option_service, ocl);
		bindClick(R.id.id_setting_acc_name, ocl);

		bindClick(R.id.id_setting_option_update, ocl);
		bindClick(R.id.id_setting_button_update, ocl);
		bindClick(R.id.id_setting_button_logout, ocl);
	}

	@Override
	public void onResume() {
		super.onResume();
		// INVISIBLE rather than GONE keeps the layout space of the hidden part, so the screen does
		// not shift when a bank account is added; both parts are refreshed here because onResume
		// runs again when the bank activity returns.
		if (TextUtils.isEmpty(Current.user.bankName)) {
			findViewById(R.id.id_setting_bank_tip).setVisibility(View.VISIBLE);
			findViewById(R.id.id_setting_bank_info_parent).setVisibility(
					View.INVISIBLE);
		} else {
			findViewById(R.id.id_setting_bank_tip).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.id_setting_bank_info_parent).setVisibility(
					View.VISIBLE);

			((TextView) findViewById(R.id.id_setting_bank_info_name))
					.setText(new StringBuilder()
							.append(Current.user.bankName).append(" (")
							.append(Current.user.bankAdd).append(")")
							.toString());
			((TextView) findViewById(R.id.id_setting_bank_info_code))
					.setText(Current.user.getSecretPayCode());
		}
		((TextView) findViewById(R.id.id_setting_acc_name)).setText(Current.user.userName);
		((TextView) findViewById(R.id.id_setting_acc_code)).setText(Current.user.userPhone);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves to SYSTEM_ROOT_STORAGE/bhmm/bhmm_<version>.apk, e.g. version 1.3 gives bhmm_1.3.apk;
	 * the folder is created when absent.
	 */
	protected File downLoadFile(String httpUrl, String version) {
		String fileName = "bhmm_" + version + ".apk";
		// 创建目录

		File fileTemp = new File(Utils.SYSTEM_ROOT_STORAGE + File.separator
				+ "bhmm");
		if (!fileTemp.exists())
			fileTemp.mkdirs();
		File file = new File(fileTemp.getPath() + File.separator + fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null is returned only when the target file could not be created; every later failure
		// still returns the file.
		if (!file.exists()) {
			return null;
		}
		URL url;
		try {
			url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				// Opening the FileOutputStream truncates a file left by an earlier attempt for the
				// same version.
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[256];
				conn.connect();
				double count = 0;
				// On an HTTP status of 400 or higher nothing is written and the file stays empty.
				if (conn.getResponseCode() >= 400) {
					Utils.toastShort(getActivity(), "连接超时");
				} else {
					// Copies the stream in 256-byte chunks until read returns -1 or 0.
					while (count <= 100) {
						if (is != null) {
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							}
							fos.write(buf, 0, numRead);
						} else {
							break;
						}
					}
				}
				conn.disconnect();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Reads the archive's package name and signatures from the downloaded file; an unparsable file
	 * yields null and fails the check.
	 */
	private boolean matchesInstalledPackage(File file) {
		PackageManager pm = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares both signature arrays element by element in order, so a
			// differing count or any differing certificate fails; an empty archive array fails as
			// well.
			return installed.signatures != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * ACTION_VIEW with the APK MIME type hands the file to the system package installer;
	 * FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
	 */
	private void openFile(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);

		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
