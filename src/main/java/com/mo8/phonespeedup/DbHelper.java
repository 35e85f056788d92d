package com.mo8.phonespeedup;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;
import com.mo8.andashi.rest.entites.PkgInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 数据库帮助类
 * 
 */
public class DbHelper {

	private final static String db_name = "temp";
	private static boolean inited = false;
	private static DbUtils instance = null;
	private static File db_path;
	
	/**
	 * Returns one shared DbUtils for the "temp" database in the app's files dir. On first use it
	 * copies the bundled asset "temp" there, so the packaged data is the starting database.
	 */
	public synchronized static DbUtils getDbUtils(final Context context) {
		if(instance != null) return instance;
		
		if(!inited){
			db_path = context.getFilesDir();
			
			File dbCopy = new File(db_path + "/" + db_name);
			// An existing copy is never overwritten, so rows saved later survive restarts. A
			// failed copy is logged and its partial file deleted, so DbUtils.create starts on an
			// empty database rather than a truncated one.
			if (!dbCopy.exists()){
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				try {
					if(!db_path.exists()) db_path.mkdirs();
					in = new BufferedInputStream(context.getAssets().open(db_name));
					out = new BufferedOutputStream(new FileOutputStream(dbCopy, false));
					byte[] buf = new byte[4096];
					int len = -1;
					while((len = in.read(buf)) != -1){
						out.write(buf, 0, len);
					}
					out.flush();
				} catch (Throwable e) {
					LogUtils.e(e.getMessage(), e);
					dbCopy.delete();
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
				// Runs before create returns, so callers never see the table mid-rebuild. It reads
				// the PkgInfo rows from the DbTemp copy, rebuilds the PkgInfo table here, saves
				// those rows, then deletes the DbTemp file.
				if(newVersion > oldVersion) {
					new Runnable() {
						
						@Override
						public void run() {
							try {
								List<PkgInfo> tempResult = DbTemp.getDbUtils(context).findAll(PkgInfo.class);
								db.dropTable(PkgInfo.class);
								db.createTableIfNotExist(PkgInfo.class);
								db.saveAll(tempResult);
								DbTemp.deleteDbTempUtils();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}.run();
				}
			}
		});
		instance.configAllowTransaction(true);
		
		return instance;
	}
}
