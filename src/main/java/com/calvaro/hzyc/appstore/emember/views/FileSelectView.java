/*
 * A ListView that browses the file system one directory at a time and reports a picked file
 * through a callback. refreshList reads the current directory into `list`, which also backs the
 * SimpleAdapter. The first row is the parent (or the root itself), followed by folders and then
 * files, each stored as a map of name, path and icon id. onItemClick reads the clicked row's path
 * back from that same list, so the list and the adapter rows must stay in step. Folders are
 * entered, and a chosen file is sent as a Bundle with "path" and "name" to the callback given to
 * setCallback.
 */
package com.calvaro.hzyc.appstore.emember.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calvaro.hzyc.appstore.emember.R;
import com.dornezo.common.interfaces.CallbackBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
  private String currentPath = "/";// 当前路径定位
  private CallbackBundle callback = null;
  private static final String sOnErrorMsg = "无访问权限";
  private List<Map<String, Object>> list = null;

  private static final String sRoot = "/";
  private static final String sParent = "..";
  private static final String sFolder = ".";

  public FileSelectView(Context context) {
    super(context);
    this.setOnItemClickListener(this);
    // Nothing is listed here; rows appear only after setCurrentPath, and until then `list` is
    // null.
    currentPath = sRoot;
  }

  /**
   * 获取文件名后缀
   * 
   * @param filename
   *            文件名
   * @return 文件后缀
   */
  private String getSuffix(final String filename) {
    // Returns the text after the last dot: "photo.JPG" gives "JPG", "a.tar.gz" gives "gz", and a
    // name with no dot gives "".
    if (filename == null)
      return ("");
    final int pos = filename.lastIndexOf(".");
    return ((pos < 0) ? "" : filename.substring(pos + 1));
  }

  /**
   * 设置当前路径
   * 
   * @param path
   */
  public void setCurrentPath(final String path) {
    currentPath = path;
    refreshList();
  }

  /**
   * 根据文件后缀获取图标资源ID
   * 
   * @param suffix
   * @return
   */
  private int getImageId(final String suffix) {
    // The fallback icon, used for an empty suffix and for any suffix not in the map.
    Integer imgid = android.R.drawable.ic_menu_upload;
    if ((suffix == null) || (suffix.length() == 0))
      return imgid.intValue();
    // Lowercased so that "JPG" and "jpg" map to the same icon.
    final String lSuffix = suffix.toLowerCase();
    final Map<String, Integer> m = new HashMap<String, Integer>();
    // The parent, folder and root marker strings share this lookup with real suffixes, which is
    // why the callers pass sParent, sFolder or sRoot in place of a suffix.
    m.put(sParent, android.R.drawable.ic_menu_revert);
    m.put(sFolder, android.R.drawable.ic_menu_set_as);
    m.put(sRoot, android.R.drawable.ic_menu_sort_by_size);

    m.put("jpg", android.R.drawable.ic_menu_gallery);
    m.put("jpeg", android.R.drawable.ic_menu_gallery);
    m.put("png", android.R.drawable.ic_menu_gallery);
    m.put("bmp", android.R.drawable.ic_menu_gallery);

    if (!m.containsKey(lSuffix))
      return imgid.intValue();

    imgid = m.get(lSuffix);
    return imgid.intValue();
  }

  /**
   * set callback
   */
  public void setCallback(final CallbackBundle cb) {
    callback = cb;
  }

  /**
   * 刷新当前文件列表
   * 
   * @return 无访问权限返回 -1 ；其他返回文件数
   */
  private int refreshList() {
    int iRet = 0;
    final File currentFile = new File(currentPath);
    File[] files = null;
    try {
      // listFiles gives null for a path that is not a readable directory. In that case a toast is
      // shown, -1 is returned, and the previous list and adapter remain unchanged.
      files = currentFile.listFiles();
    } catch (Exception e) {
      files = null;
    }

    if (files == null) {
      Toast.makeText(this.getContext(), sOnErrorMsg, Toast.LENGTH_SHORT)
          .show();
      iRet = -1;
    } else {
      if (this.list == null)
        list = new ArrayList<Map<String, Object>>();
      else
        list.clear();

      final Map<String, Object> parent = new HashMap<String, Object>();
      // At "/" there is no parent, so the first row points at the root itself. Elsewhere it points
      // one level up; for example, from "/sdcard/DCIM" it points to "/sdcard".
      if (currentFile.getParent() == null) {
        parent.put("name", "根目录");
        parent.put("path", currentFile.getPath());
        parent.put("img", getImageId(sRoot));
      } else {
        parent.put("name", "..上一级");
        parent.put("path", currentFile.getParent());
        parent.put("img", getImageId(".."));
      }
      this.list.add(parent);
      final ArrayList<Map<String, Object>> folderFiles = new ArrayList<Map<String, Object>>();
      final ArrayList<Map<String, Object>> commonFiles = new ArrayList<Map<String, Object>>();

      // Folders and files keep the order in which listFiles returns them within each group; no
      // sorting is done.
      for (final File file : files) {
        final Map<String, Object> tmp = new HashMap<String, Object>();
        tmp.put("name", file.getName());
        tmp.put("path", file.getPath());
        if (file.isDirectory()) {
          tmp.put("img", getImageId(sFolder));
          folderFiles.add(tmp);
        } else {
          tmp.put("img", getImageId(getSuffix(file.getName())));
          commonFiles.add(tmp);
        }
      }
      this.list.addAll(folderFiles);
      this.list.addAll(commonFiles);

      // 映射
      final SimpleAdapter adapter = new SimpleAdapter(this.getContext(), list,
          R.layout.filedialogitem, new String[] { "img", "name", "path" },
          new int[] { R.id.filedialogitem_img, R.id.filedialogitem_name,
              R.id.filedialogitem_path });

      this.setAdapter(adapter);
      // The count excludes the added parent row.
      iRet = files.length;
    }
    return (iRet);
  }

  // ListView 中某项被选中后的逻辑
  public void onItemClick(final AdapterView<?> parent, final View v,
      final int position, final long id) {

    // 获取当前选中的路径
    final String path = (String) list.get(position).get("path");
    final String name = (String) list.get(position).get("name");

    // 如果是可以访问的文件夹，跳转至该目录
    final File file = new File(path);

    // Checks run in this order. A row whose path is exactly "/" is never entered and only shows
    // the root toast. Unreadable paths are rejected before the directory test.
    if (path.equals(sRoot))
      Toast.makeText(this.getContext(), "到达根目录", Toast.LENGTH_SHORT).show();
    else if (!file.canRead())
      Toast.makeText(this.getContext(), sOnErrorMsg, Toast.LENGTH_SHORT).show();

    else if (file.isDirectory()) {
      currentPath = file.getPath();
      refreshList();
    } else {
      final Bundle bundle = new Bundle();
      bundle.putString("path", path);
      bundle.putString("name", name);
      // Picking a file requires that setCallback was called first.
      callback.callback(bundle);
    }
  }
}
