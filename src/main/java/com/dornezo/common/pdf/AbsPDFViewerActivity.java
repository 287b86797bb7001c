/*
 * Shows one document at a time from a list that a subclass supplies, downloading it first through
 * DownloadManager when the subclass asks for that. onCreate checks storage and the list, picks the
 * start file from the index extra, builds the action bar and calls openPDF. openPDF records the
 * current file, then either queues a download, whose background polling thread reports back on the
 * UI thread to downloadComplete or downloadFailed, or goes straight to downloadComplete. That
 * method picks a MuPDF view, a WebView or another app by MIME type. With several files, menu items
 * only move the action bar drop-down, and its listener does the openPDF.
 */
package com.dornezo.common.pdf;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.calvaro.hzyc.appstore.emember.BaseActivity;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.BaseFiles;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.MobileUtil;
import com.dornezo.common.util.YCPubUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public abstract class AbsPDFViewerActivity extends BaseActivity {

	/**
	 * Replaced with a new reader view each time a PDF opens; the page cases of the menu handler
	 * read its page index and count.
	 */
	private MuPDFReaderView mDocView;

	private static final int MENU_GOTO = 1;
	private static final int MENU_ANNOTATION = 2;
	private static final int MENU_FULL_SCREEN = 3;
	private static final int MENU_EXIT = 0;
	private static final int MENU_PREV_PAGE = 10;
	private static final int MENU_NEXT_PAGE = 11;
	private static final int MENU_PREV_FILE = 12;
	private static final int MENU_NEXT_FILE = 13;
	private static final int MENU_FIRST_PAGE = 14;
	private static final int MENU_LAST_PAGE = 15;
	private static final int MENU_FIRST_FILE = 16;
	private static final int MENU_LAST_FILE = 17;

	private static final int DIALOG_GOTO = 0;

	/**
	 * Codes for returnMessage, each mapped to a message string in the result intent.
	 */
	public static final int PARAGRAMS_ERROR = 1;
	public static final int DOWNLOAD_ERROR = 2;
	public static final int INVALID_STORAGE_ERROR = 3;
	public static final int UNSUPPORTTED_FILE_TYPE_ERROR = 4;

	private BaseFiles files;

	/**
	 * The file being shown or downloaded; openPDF sets it before any download starts, so after a
	 * failure it still names the failed file.
	 */
	private BaseFile currentFile;
	/**
	 * One dialog shared by every download; its dismissal is how the polling thread learns that the
	 * user cancelled.
	 */
	private ProgressDialog downloadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Storage mounted either read-write or read-only counts as usable; any other state ends
		// the screen with INVALID_STORAGE_ERROR.
		String state = Environment.getExternalStorageState();
		boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) // 可读写
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state); // 只读
		if (!isExternalStorageAvailable) {
			returnMessage(INVALID_STORAGE_ERROR);
			return;
		}
		Intent intent = getIntent();
		files = getPDFFiles();
		// Start position from the caller; a value past the end is clamped to the last file, e.g.
		// index 7 with 3 files opens position 2.
		int index = intent.getIntExtra("index", 0);
		if (files.size() == 0) {
			// No file to show: the screen ends with its message.
			returnMessage(PARAGRAMS_ERROR);
			return;
		}
		if (index > files.size() - 1) {
			index = files.size() - 1;
		}
		// The indexed file is used only when no current file has been set yet.
		if (currentFile == null) {
			currentFile = files.get(index);
		}
		try {
			//解决运行中是否有物理按键的bug
			ViewConfiguration mconfig = ViewConfiguration.get(this);
			// Clears ViewConfiguration's private permanent-menu-key flag through reflection; if
			// the field is missing or cannot be written, the exception is swallowed and startup
			// goes on.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(mconfig, false);
			}
		} catch (Exception ignored) {
		}
		mDocView = new MuPDFReaderView(this);
		
		// Can be cancelled with the back key but not by touching outside; cancelling dismisses it,
		// which the download thread treats as a cancel.
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setTitle("下载中");
		downloadDialog.setCancelable(true);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setIndeterminate(false);
		downloadDialog.setMax(1000);
        setActionBar();
		openPDF(getCurrentFile());
	}

    /**
     * With more than one file, a drop-down of names without extensions switches files; with a
     * single file, its name is shown as the title.
     */
    private void setActionBar(){

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        if (files.size() > 1) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            List<String> fileNames = files.getFileNamesWithoutExtension();
            ArrayAdapter<String> aAdpt=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames);

            aAdpt.setDropDownViewResource(android.R.layout.simple_list_item_1);
            actionBar.setListNavigationCallbacks(aAdpt, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition,
                                                        long itemId) {
                    Logger.getInstance("Selected position:").info(String.valueOf(itemPosition));
                    Logger.getInstance("Selected itemId:").info(String.valueOf(itemId));
                    // With no current file, any selection opens the chosen file.
                    if (currentFile == null) {
                        openPDF(files.getFileWithPosition(itemPosition));
                        return true;
                    }
                    // Choosing the file already shown does nothing, so selecting the current
                    // position from code never reopens that file.
                    if (itemPosition == files.getPositionWithFileName(currentFile.getFileName())) {
                        return false;
                    }
                    openPDF(files.getFileWithPosition(itemPosition));

                    return true;
                }
            });
            // The list opens on the current file, so its first callback does not open another one.
            actionBar.setSelectedNavigationItem(files.getPositionWithFileName(currentFile.getFileName()));
        }
        else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(currentFile.getFileName());
        }
    }

	/**
	 * Every file switch goes through here: currentFile changes first, then the file is downloaded
	 * or shown directly, and the menu is rebuilt so its file items match the new position.
	 */
	public void openPDF(BaseFile pdfFile) {
        currentFile = pdfFile;
		if (shouldDownloadPDF(pdfFile)) {
			downloadpdfFile(pdfFile);
		} else {
			downloadComplete(pdfFile);
		}
        invalidateOptionsMenu();
	}

	private boolean downloadpdfFile(final BaseFile pdfFile) {
		// Any earlier file at the destination path is deleted before the new download is queued.
		File imgFile = new File(pdfFile.getFilePath());
		if (imgFile.exists()) {
			imgFile.delete();
		}
		final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(pdfFile.getUrl());

		DownloadManager.Request request = new DownloadManager.Request(uri);
		// Sent as a Cookie header only when the caller passed a non-empty one.
		String cookie = getIntent().getStringExtra("cookie");

		if (!YCPubUtils.isEmpty(cookie)) {
			request.addRequestHeader("Cookie", cookie);
		}
		request.setTitle(pdfFile.getFileName());
		request.setDescription(pdfFile.getFileName());
		// Writes to the file's own path, which downloadComplete later reads.
		request.setDestinationUri(Uri.parse("file://" + pdfFile.getFilePath()));

		// The id returned here is what the polling thread queries and, on cancel, removes.
		final long reference = downloadManager.enqueue(request);
		downloadDialog.setTitle(pdfFile.getFileName());
		if ((this != null) && (!isFinishing())) {
			downloadDialog.show();
		}
		// Polls the download's row until it succeeds, fails, disappears or the dialog is
		// dismissed; each outcome goes to the UI thread, since dialogs, toasts and views belong
		// there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean downloading = true;
				while (downloading) {
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(reference);
					Cursor cursor = downloadManager.query(q);
					if (!cursor.moveToFirst()) {
						// The download was removed, e.g. cancelled from its notification.
						cursor.close();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
								downloadFailed(1);
							}
						});
						break;
					}

					int status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));

					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
								// A file with no MIME type takes the one DownloadManager reports,
								// so downloadComplete can choose a viewer.
								if (YCPubUtils
										.isEmpty(pdfFile.getMimeType())) {
									pdfFile.setMimeType(downloadManager
											.getMimeTypeForDownloadedFile(reference));
								}
								downloadComplete(pdfFile);
							}
						});
						downloading = false;
					} else if (status == DownloadManager.STATUS_FAILED) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
								// Code 0 shows the failure toast; code 1 shows the cancel toast.
								downloadFailed(0);
							}
						});
						downloading = false;
					} else {
						// checking is download cancel
						if (downloading && !downloadDialog.isShowing()) {
							// Any other status (pending, running, paused) only checks the dialog;
							// once the user has dismissed it, the download is removed and reported
							// as cancelled.
							downloadManager.remove(reference);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadFailed(1);
								}
							});
							downloading = false;
						}
						cursor.close();
						continue;
					}
					cursor.close();
				}
			}
		}).start();

		// Always true; the outcome arrives later through downloadComplete or downloadFailed.
		return true;
	}

	/**
	 * Any other code shows no toast but still resets the list and may close the screen.
	 */
	public void downloadFailed(int errorCode) {
		switch (errorCode) {
		case 0:
			Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Toast.makeText(getApplicationContext(), "下载取消", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
        ActionBar actionBar = getActionBar();
        // Puts the drop-down back on the current file's position, which its listener ignores as
        // the file already shown.
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            actionBar.setSelectedNavigationItem(files.getPositionWithFileName(currentFile.getFileName()));
        }
        // With a single file there is nothing else to show, so the screen closes.
        if (isFinishActivity()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.getInstance("pdfFileBaseViewerActivity").info("onDestroy: EncryptALL()");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // Adds only file items, chosen by position: with 4 files, position 0 gets next and last,
        // position 3 gets previous and first, position 1 gets previous, next and last; a single
        // file gets none.
        int fileIndex = files.getPositionWithFileName(currentFile.getFileName());
        if (fileIndex > 0) {
            menu.add(0, MENU_PREV_FILE, 0, "上个文件").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (fileIndex < files.size() - 1) {
            menu.add(0, MENU_NEXT_FILE, 1, "下个文件").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if (fileIndex > 1) {
            menu.add(0, MENU_FIRST_FILE, 2, "第一个文件").setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (fileIndex < files.size() - 2) {
            MenuItem item = menu.add(0, MENU_LAST_FILE, 3, "最后一个文件");
            item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
            item.expandActionView();
        }

		return true;
	}

	private void setFullScreenMenuItemText(MenuItem fullscreenItem) {
		// The title shows the checked state, e.g. a checked item reads Full screen on.
		String itemText = "Full screen " + (fullscreenItem.isChecked() ? "on" : "off");
		fullscreenItem.setTitle(itemText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentPage = mDocView.getDisplayedViewIndex();
		int pageCount = mDocView.getCount();
		int fileIndex = files.getPositionWithFileName(currentFile.getFileName());
        ActionBar actionBar = getActionBar();
        Logger.getInstance("currentPage").info(String.valueOf(currentPage));
        Logger.getInstance("pageCount").info(String.valueOf(fileIndex));
        Logger.getInstance("fileIndex").info(String.valueOf(fileIndex));
        Logger.getInstance("files.size()").info(String.valueOf(files.size()));
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        // File items only move the drop-down selection; its listener then calls openPDF.
        case MENU_PREV_FILE:
            if (fileIndex > 0) {
                actionBar.setSelectedNavigationItem(fileIndex - 1);
            }
            return true;
        case MENU_NEXT_FILE:
            if (fileIndex < files.size() - 1) {
                actionBar.setSelectedNavigationItem(fileIndex + 1);
            }
            return true;
        case MENU_FIRST_FILE:
            if (fileIndex != 0) {
                actionBar.setSelectedNavigationItem(0);
            }
            return true;
        case MENU_LAST_FILE:
            if (fileIndex != files.size() - 1) {
                 actionBar.setSelectedNavigationItem(files.size() - 1);
            }
            return true;

        case MENU_EXIT:
            finish();
            return true;
            // Toggles the item, then restarts this screen with the same intent.
            case MENU_FULL_SCREEN:
                item.setChecked(!item.isChecked());
                setFullScreenMenuItemText(item);
                finish();
                startActivity(getIntent());
                return true;
            case MENU_GOTO:
                showDialog(DIALOG_GOTO);
                return true;
            case MENU_PREV_PAGE:
                // Moves back one page through the reader view's displayed index, with a toast when
                // already on the first page.
                if (currentPage > 0) {
                    mDocView.setDisplayedViewIndex(currentPage - 1);
                } else {
                    Toast.makeText(this, "已经是第一页", Toast.LENGTH_SHORT).show();
                }
                return true;
            case MENU_NEXT_PAGE:
                if (currentPage < pageCount) {
                    mDocView.setDisplayedViewIndex(currentPage + 1);
                } else {
                    Toast.makeText(this, "已经是最后一页", Toast.LENGTH_SHORT).show();
                }
                return true;
            case MENU_FIRST_PAGE:
                if (currentPage != 0) {
                    mDocView.setDisplayedViewIndex(0);
                }
                return true;

            case MENU_ANNOTATION:
                Toast.makeText(this, "批注模式", Toast.LENGTH_LONG).show();
                return true;
            case MENU_LAST_PAGE:
                if (currentPage != pageCount) {
                    mDocView.setDisplayedViewIndex(pageCount);
                }
                return true;
		}
		return false;
	}

	// 解析PDF文件
	private MuPDFCore openFile(String path) {
		System.out.println("Trying to open " + path);
		try {
			// Any exception while opening yields null, which downloadComplete turns into
			// UNSUPPORTTED_FILE_TYPE_ERROR.
			MuPDFCore core = new MuPDFCore(this, path);
			// Clears the shared outline data so it does not carry over from an earlier document.
			OutlineActivityData.set(null);
			return core;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	/**
	 * Reports to the caller as RESULT_OK with a message extra and then closes; an unknown code
	 * sends no message.
	 */
	public void returnMessage(int errorIntent) {
		Intent mIntent = new Intent();
		switch (errorIntent) {
		case PARAGRAMS_ERROR:
			mIntent.putExtra("message", "参数错误");
			break;
		case DOWNLOAD_ERROR:
			mIntent.putExtra("message", "下载错误");
			break;
		case INVALID_STORAGE_ERROR:
			mIntent.putExtra("message", "没有可用的存储设备");
			break;
		case UNSUPPORTTED_FILE_TYPE_ERROR:
			mIntent.putExtra("message", "无法打开此文件");
			break;
		default:
			break;
		}
		setResult(RESULT_OK, mIntent);
		finish();
	}

	protected void downloadComplete(BaseFile pdfFile) {
		String mimeType = pdfFile.getMimeType();
		// Without a stored MIME type, the type comes from the text after the last dot, e.g.
		// report.v2.pdf gives pdf; a name without a dot passes the whole name.
		if (YCPubUtils.isEmpty(mimeType)) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					pdfFile.getFileName().substring(
							pdfFile.getFileName().lastIndexOf(".") + 1));
		}
		// PDF types open in MuPDF, other browser-readable types in a WebView; anything else is
		// handed to another app.
		if (MobileUtil.isPDF(mimeType)
				|| MobileUtil
						.isBrowserSupport(mimeType)) {
			if (MobileUtil.isPDF(mimeType)) {

				String path = pdfFile.getFilePath();
				MuPDFCore core = openFile(path);
				if (core == null) {
					// A file that does not open as a PDF ends the screen with its message.
					returnMessage(UNSUPPORTTED_FILE_TYPE_ERROR);
					return;
				}
				// Each document gets a fresh reader view, replacing the one made in onCreate.
				mDocView = new MuPDFReaderView(this);
				mDocView.setAdapter(new MuPDFPageAdapter(this,
						null, core));
				setContentView(mDocView);
			} else {
				WebView currentWv = new WebView(this);
				currentWv.loadUrl("file://" + pdfFile.getFilePath());
				setContentView(currentWv);
			}
		} else {
			// isFinishActivity is passed on, true when this is the only file.
			MobileUtil.openExternalApp(this, pdfFile, isFinishActivity());
		}
	}
	
	/**
	 * Hook for subclasses; by default it returns false.
	 */
	protected boolean isSavePageNumber() {
		return false;
	}
	
	/**
	 * True for a one-file list, where a failed download closes the screen.
	 */
	protected boolean isFinishActivity() {
		return getFiles().size() == 1;
	}

	/**
	 * Decides for each file whether openPDF downloads it first or shows the local copy directly.
	 */
	protected abstract boolean shouldDownloadPDF(BaseFile pdfFile);

	/**
	 * Called once in onCreate; an empty list ends the screen with PARAGRAMS_ERROR.
	 */
	public abstract BaseFiles getPDFFiles();

	public BaseFile getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(BaseFile currentFile) {
		this.currentFile = currentFile;
	}

	public BaseFiles getFiles() {
		return files;
	}
}
