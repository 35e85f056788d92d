/*
 * Opens a second xUtils database, named temp123 in the app's cache directory, seeded on first use
 * by copying the bundled asset named temp. DbHelper's upgrade reads the PkgInfo rows from it and
 * then calls deleteDbTempUtils, which drops the cached handle, clears the init flag and deletes
 * the file, so a later getDbUtils copies the asset afresh.
 */
package com.mo8.phonespeedup;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 数据库帮助类
 * 
 */
public class DbTemp {

	private final static String db_name = "temp123";
	private final static String db_file_name = "temp";
	private static boolean inited = false;
	private static DbUtils instance = null;
	private static File db_path;
	
	/**
	 * Synchronized like deleteDbTempUtils, so the copy and the cached handle are never set up by
	 * two threads at once; once a handle is cached it is returned at once.
	 */
	public synchronized static DbUtils getDbUtils(Context context) {
		if(instance != null) return instance;
		
		if(!inited){
			db_path = context.getCacheDir();
			File dbCopy = new File(db_path + "/" + db_name);
			if (!dbCopy.exists()){
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				try {
					if(!db_path.exists()) db_path.mkdirs();
					in = new BufferedInputStream(context.getAssets().open(db_file_name));
					out = new BufferedOutputStream(new FileOutputStream(dbCopy, false));
					byte[] buf = new byte[4096];
					int len = -1;
					while((len = in.read(buf)) != -1){
						out.write(buf, 0, len);
					}
					out.flush();
				} catch (Throwable e) {
					LogUtils.e(e.getMessage(), e);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
			
			inited = true;
		}

		instance = DbUtils.create(context, db_path.getPath(), db_name, 1, new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				
			}
		});
		
		instance.configAllowTransaction(true);
		
		return instance;
	}
	
	public synchronized static void deleteDbTempUtils() {
		instance = null;
		inited = false;
		File dbCopy = new File(db_path + "/" + db_name);
		if(dbCopy.exists()) {
			dbCopy.delete();
		}
	}
}
