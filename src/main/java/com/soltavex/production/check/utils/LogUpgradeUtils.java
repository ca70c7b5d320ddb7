/*
 * Writes the given text to a new log file, uploads that file through the OSS service held by
 * OssUtils, then reports the uploaded path to the backend. The three static methods run as a
 * chain: uploadLogFile writes the file and calls uploadOssFile, whose success callback calls
 * notifyServer. The listener gets onStart first, then progress messages, and finally onSuccess
 * with the server's reply or onError at whichever step failed. After a successful upload the local
 * file is deleted; after a failed upload it stays in the folder.
 */
package com.soltavex.production.check.utils;

import android.os.Environment;
import android.util.Log;

import com.soltavex.production.check.R;
import com.soltavex.production.check.TApplication;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.exception.FileException;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.DeafaultTransformer;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.service.OssCallBack;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class LogUpgradeUtils
{
	private static final String TAG = "LogUpgradeUtils";

	/**
	 * Only the server response leads to onSuccess; a successful OSS upload on its own only
	 * produces progress messages.
	 */
	public interface onLogUpgradeListener
	{
		void onStart();

		void onProgress(String progress);

		void onSuccess(BaseBean bean);

		void onError(Throwable e);
	}

	/**
	 * FileWriter writes content in the platform default charset, and the method returns before the
	 * upload finishes.
	 */
	public static void uploadLogFile(OssUtils ossUtils, String content, onLogUpgradeListener listener) throws FileException
	{
		listener.onStart();

		//  获取日志文件夹路径
		File logDir = TApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		Log.d(TAG, "日志文件夹路径: " + logDir);
		listener.onProgress(TApplication.getAppContext().getString(R.string.start_generating_log_files));

		// A random UUID name keeps repeated uploads from overwriting each other, and the same name
		// is passed on as the upload file name.
		String fileName = UUID.randomUUID().toString() + ".txt";
		File logFile = new File(logDir, fileName);

		try
		{
			//  如果日志文件存在,删掉
			if (logFile.exists())
			{
				logFile.delete();
			}

			//  如果日志文件不存在,需要重新创建一个
			if (!logFile.exists())
			{
				// If createNewFile returns false, this throws FileException ERR_FILE_CREATE rather than
				// calling listener.onError.
				if (!logFile.createNewFile())
				{
					throw new FileException(FileException.ERR_FILE_CREATE, TApplication.getAppContext().getString(R.string.failed_create_file));
				}
			}
			Log.d(TAG, "日志文件路径: " + logFile.getAbsolutePath());
			Log.d(TAG, "写入日志");

			//  写入文件
			try (FileWriter fwriter = new FileWriter(logFile))
			{
				fwriter.write(content);
				fwriter.flush();
			}

			//  上传日志到oss
			uploadOssFile(ossUtils, fileName, logFile.getPath(), listener);
		} catch (FileNotFoundException e)
		{
			listener.onError(e);
		} catch (IOException e)
		{
			listener.onError(e);
		}
	}


	private static void uploadOssFile(OssUtils ossUtils, String fileName, String filePath, onLogUpgradeListener listener)
	{
		listener.onProgress(TApplication.getAppContext().getString(R.string.log_upload));
		// The upload runs asynchronously; the rest of the flow continues only inside these
		// callbacks.
		ossUtils.getOssService().asyncUploadFile(fileName,
				filePath, "omni-lock-logs", new OssCallBack.Upload()
				{
					@Override
					public void onUploadSuccess(String path)
					{
						Log.e(TAG, "日志上传成功");
						listener.onProgress(TApplication.getAppContext().getString(R.string.log_upload_success));

						//  上传完oss,通知服务器
						notifyServer(path, listener);

						//  上传完oss,删掉本地文件
						File file = new File(filePath);
						// The local copy is deleted only on this success path, and this happens
						// after notifyServer has started its request.
						if (file.exists())
						{
							file.delete();
						}

					}

					@Override
					public void onUploadFailure(String reason)
					{
						Log.e(TAG, "日志上传失败: " + reason);
						// The failure reason is only logged; the listener receives a generic
						// exception without it.
						listener.onError(new RuntimeException("日志上传失败"));
					}

					@Override
					public void onUpLoadProgress(int progress)
					{
						Log.d(TAG, "日志上传进度: " + progress + "%");
						// The progress number is formatted into the resource string and "%" is
						// appended afterwards, so 42 gives that text with "42" filled in, followed
						// by "%".
						listener.onProgress(String.format(TApplication.getAppContext().getString(R.string.upload_progress), String.valueOf(progress)) + "%");
					}
				});
	}

	private static void notifyServer(String fileUrl, onLogUpgradeListener listener)
	{
		Log.d(TAG, "日志文件上传oss后，通知后台");

		// A LinkedHashMap keeps the parameters in insertion order, fileUrl then token.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("fileUrl", fileUrl);
		// The token and the customer id are both read from shared preferences at call time, so
		// they reflect whatever values are stored when the upload completes.
		params.put("token", SharedPreferencesUtil.getSp().getSP("TOKEN"));

		RetrofitUtils.getInstance().createService(ApiService.class)
				.uploadFile(SharedPreferencesUtil.getSp().getSP("CUSTOMER_ID"), params)
				.compose(DeafaultTransformer.create())
				.subscribe(new Observer<BaseBean>()
				{
					@Override
					public void onSubscribe(Disposable d)
					{

					}

					@Override
					public void onNext(BaseBean baseBean)
					{
						Log.e(TAG, "日志上传成功");
						// The response reaches the listener as onSuccess after it has passed
						// through DeafaultTransformer; errors from the request or the transformer
						// go to onError.
						listener.onSuccess(baseBean);
					}

					@Override
					public void onError(Throwable e)
					{
						listener.onError(e);
					}

					@Override
					public void onComplete()
					{

					}
				});
	}
}
