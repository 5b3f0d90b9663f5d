/*
 * Downloads one file over HTTP, either as a single stream or split into byte ranges fetched by up
 * to three workers in parallel. Progress is kept in a memory-mapped ".cfg" file beside the
 * destination so a stopped download can resume. runTask maps that file and starts worker 0, whose
 * first 206 response supplies the total length; initChunks then fixes the worker count and
 * startOtherWorkers launches the rest. Each worker writes through its own RandomAccessFile,
 * records every write in its slot, and claims further 1 MiB chunks through synchronized
 * requestNextChunk. When the counted bytes reach the file length, onComplete deletes the config
 * file and returns control to the DownloadManager queues.
 */
package com.bridetra.platform.kwdownload;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.platformsdk.utils.LogUtils;
import com.bridetra.platform.kwdownload.task.TaskExecutor;
import com.bridetra.platform.kwdownload.utils.FileUtil;
import com.bridetra.platform.kwdownload.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask {
	private DownloadRecord mDownloadRecord;

	// 配置文件布局：线程数、文件长度、块偏移，其后每个线程两个槽（起始偏移、结束偏移）
	private static final int CONFIG_META_SIZE = 3;
	private static final int CONFIG_THREAD_COUNT_INDEX = 0;
	private static final int CONFIG_FILE_LENGTH_INDEX = 1;
	private static final int CONFIG_SLOTS_PER_THREAD = 2;
	private static final int CONFIG_CHUNK_OFFSET_INDEX = 2;
	/**
	 * Worker 0's first range on a fresh config, where all ends are still zero, so its first header
	 * is "bytes=0-102399".
	 */
	private static final int INITIAL_REQUEST_CHUNK_SIZE = 100 * 1024;
	/**
	 * Size of every chunk claimed later through requestNextChunk; the last one is cut down to what
	 * is left of the file.
	 */
	private static final int REQUEST_CHUNK_SIZE = 1024 * 1024;
	private static int BUFFER_SIZE = 32 * 1024;
	public static final int THREAD_COUNT_PER_TASK = 3;

	private URI mUri;
	private File mDestFile;
	private String mDestFilePath;

	private File mConfigFile;
	private FileChannel mConfigFileChannel;
	private LongBuffer mConfigFileBuffer;

	/**
	 * Next byte not yet given to any slot, mirrored in config index 2 so a resume continues from
	 * there.
	 */
	private long mCurChunkOffset;
	private long mFileLength = -1;
	private long mDownloadedLength;
	private boolean mDone;

	private OnDownloadStateChangeListener mNotifier;
	private DownloadManager mDownloadManager;

	private List<DownloadWorker> mWorkerList = new ArrayList<DownloadWorker>();

	private long speed = 0;
	private long mLastUpdateTime;
	/**
	 * One reusable buffer per thread, so workers running on different threads never share bytes.
	 */
	private static ThreadLocal<byte[]> mBufferPool = new ThreadLocal<byte[]>();
	private boolean mStopped;

	/**
	 * One connection serving one config slot; index picks the slot, and rangeStart/rangeEnd hold
	 * its current half-open byte range.
	 */
	class DownloadWorker {

		private HttpGet request;
		private RandomAccessFile file;
		private long rangeStart;
		private long rangeEnd;
		private int index;
		private int retryCount;
		private int retryDelay = DEFAULT_RETRY_DELAY;
		private boolean started;
		private static final int MAX_RETRY_COUNT = 10;
		private static final int MAX_RETRY_DELAY = 45 * 1000;
		private static final int DEFAULT_RETRY_DELAY = 3 * 1000;

		/**
		 * Redirects are turned off for this request, so startRequest follows 301/302 itself and
		 * stores the new address in the shared mUri.
		 */
		private DownloadWorker(int index) throws Exception {
			request = new HttpGet(mUri);
			request.getParams().setParameter("http.protocol.handle-redirects", false);
			this.index = index;
			file = new RandomAccessFile(mDestFilePath, "rw");
		}

		private void startRequest(final boolean first, final boolean useRange) {
			TaskExecutor.executeTask(new Runnable() {
				@Override
				public void run() {

					while (true) {
						try {
							HttpResponse response = executeRequest(useRange);
							int statusCode = response.getStatusLine().getStatusCode();
							Log.i("Res=======", "statusCode====" + statusCode);
							Log.i("Res=======", "oldUrl====" + request.getURI());
							// The Location target replaces mUri for workers created later, and the
							// request is run again against it.
							if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
									|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
								String newUrl = response.getFirstHeader("Location").getValue();
								Utils.closeHttpEntity(response.getEntity());
								mUri = URI.create(newUrl);
								request.setURI(mUri);
								Log.i("Res=======", "newUrl====" + newUrl);
								run();
							} else if (statusCode == HttpStatus.SC_OK) {
								// A 200 means the server ignored the Range header, so the body is
								// taken as the whole file.
								downloadWhole(response);
							} else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
								handleResponse(response, first && !started);
							} else if (statusCode != HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
								Utils.closeHttpEntity(response.getEntity());
								throw new IOException(response.getStatusLine().getStatusCode()
										+ " " + response.getStatusLine().getReasonPhrase());
							}
						} catch (Exception e) {
							// An aborted request means stop() ran, so the exception is neither
							// retried nor reported.
							if (!request.isAborted()) {
								if (++retryCount <= MAX_RETRY_COUNT) {
									// The delay doubles before each sleep and is capped at 45 s,
									// giving 6, 12, 24, 45, 45… seconds, for at most 10 retries
									// before reportError.
									retryDelay = Math.min(MAX_RETRY_DELAY, retryDelay * 2);
									SystemClock.sleep(retryDelay);
									continue;
								}
								reportError(e);
								if (mDownloadRecord != null) {
									LogUtils.logDebug("download",
											"下载错误===" + mDownloadRecord.getGameName()
													+ mDownloadRecord.getSignature());
								}
							}
						}
						break;
					}
					Utils.closeCloseable(file);
				}
			});
		}

		private HttpResponse executeRequest(boolean useRange) throws IOException {
			if (useRange) {
				rangeStart = getStartOffset(index);
				rangeEnd = getEndOffset(index);
				// A zero end means a fresh config, so the first request covers 0 up to
				// INITIAL_REQUEST_CHUNK_SIZE.
				if (rangeEnd == 0)
					rangeEnd = INITIAL_REQUEST_CHUNK_SIZE;
				// An empty slot claims a new chunk; when none is left, the worker moves on to the
				// next slot index and tries that one.
				if (rangeStart == rangeEnd) {
					if (requestNextChunk(index)) {
						rangeStart = getStartOffset(index);
						rangeEnd = getEndOffset(index);
					} else {
						index++;
						return executeRequest(true);
					}
				}
				file.seek(rangeStart);
				// HTTP ranges are inclusive, hence the end minus one: [0, 102400) is sent as
				// "bytes=0-102399".
				request.setHeader("Range", "bytes=" + rangeStart + "-" + (rangeEnd - 1));
			} else {
				request.removeHeaders("Range");
			}
			return mDownloadManager.getHttpClient().execute(request);
		}

		private void handleResponse(HttpResponse response, boolean first) throws Exception {
			// Only worker 0's first response, before chunks exist, reads the length and spawns the
			// others; retries skip this because started is then true.
			if (first) {
				parseFileLength(response);
				if (mStopped)
					return;
				// Without a usable length, the response is streamed whole.
				if (mFileLength <= 0) {
					downloadWhole(response);
					return;
				}
				// Workers beyond the first are aborted and dropped so the slots are handed out
				// afresh.
				if (mWorkerList.size() > 1) {
					for (int i = 1; i < mWorkerList.size(); i++) {
						mWorkerList.get(i).request.abort();
					}
					mWorkerList.clear();
				}
				int chunkCount = initChunks();
				mNotifier.onReceiveFileLength(mDownloadedLength, mFileLength);
				startOtherWorkers(chunkCount);
			}

			if (mStopped)
				return;

			readContent(response);
		}

		private void parseFileLength(HttpResponse response) {
			try {
				// Content-Range looks like "bytes 0-102399/3000000", so the total is the number
				// after the last slash; a missing or malformed header reports an error.
				Header header = response.getFirstHeader("Content-Range");
				mFileLength = Long.parseLong(header.getValue().substring(
						header.getValue().lastIndexOf('/') + 1));
				mDownloadRecord.setFileLength(mFileLength);
			} catch (Exception e) {
				if (mDownloadRecord != null) {
					LogUtils.logDebug("download", "下载错误===" + mDownloadRecord.getGameName()
							+ mDownloadRecord.getSignature());
				}
				reportError(e);
			}
		}

		private int initChunks() {
			// A thread count of 0 means the config file is new, since freshly mapped bytes are
			// zero; otherwise a saved download is being resumed.
			int threadCount = (int) mConfigFileBuffer.get(CONFIG_THREAD_COUNT_INDEX);
			if (threadCount == 0) {
				threadCount = THREAD_COUNT_PER_TASK;
				// Picks the largest count up to three that leaves each thread at least 100 KiB.
				// For example, 256,000 bytes gives 2, because 85,333 per thread is too small but
				// 128,000 is enough; 150,000 bytes gives 1.
				for (; threadCount > 1; threadCount--) {
					if (mFileLength / threadCount >= INITIAL_REQUEST_CHUNK_SIZE)
						break;
				}
				// For a file shorter than the first request, the slot end is clamped to the file
				// length.
				if (rangeEnd > mFileLength)
					rangeEnd = mFileLength;

				setEndOffset(index, rangeEnd);
				// The cursor starts right after worker 0's first range, so later chunks are
				// claimed from there.
				mCurChunkOffset = rangeEnd;
				mConfigFileBuffer.put(CONFIG_CHUNK_OFFSET_INDEX, mCurChunkOffset);
				mConfigFileBuffer.put(CONFIG_FILE_LENGTH_INDEX, mFileLength);
				mConfigFileBuffer.put(CONFIG_THREAD_COUNT_INDEX, threadCount);

			} else {
				// On resume, the downloaded total is the cursor minus what is still open in the
				// slots: a cursor of 2,200,000 with 100 and 50 bytes left gives 2,199,850.
				mCurChunkOffset = mConfigFileBuffer.get(CONFIG_CHUNK_OFFSET_INDEX);
				mDownloadedLength = mCurChunkOffset;
				for (int i = index; i < threadCount; i++) {
					mDownloadedLength = mDownloadedLength
							- (getEndOffset(i) - getStartOffset(i));
				}
				mDownloadRecord.setDownloadedLength(mDownloadedLength);
			}
			started = true;
			return threadCount;
		}

		private void startOtherWorkers(int chunkCount) throws Exception {
			mLastUpdateTime = System.currentTimeMillis();
			// Slot i gets a worker if its range still has bytes or it can claim a new chunk;
			// otherwise it stays idle.
			for (int i = index + 1; i < chunkCount; i++) {
				long start = getStartOffset(i);
				long end = getEndOffset(i);
				if (start < end || (start == end && requestNextChunk(i))) {
					DownloadWorker worker = new DownloadWorker(i);
					mWorkerList.add(worker);
					worker.startRequest(false, true);
				}
			}
		}

		private void readContent(HttpResponse response) throws Exception {
			// Reaching a response body resets the retry budget and the delay.
			retryCount = 0;
			retryDelay = DEFAULT_RETRY_DELAY;
			InputStream in = null;
			HttpEntity entity = null;
			byte[] buffer = getBuffer();
			boolean done;
			while (true) {
				int totalBytesRead = 0;
				try {
					entity = response.getEntity();
					in = entity.getContent();
					int bytesRead = 1;
					// Bytes gather until the 32 KiB buffer is full or the stream ends (read
					// returns -1). They are then written, recorded in the slot and counted, so the
					// config never runs ahead of the file.
					while (bytesRead > 0) {
						bytesRead = in.read(buffer, totalBytesRead, BUFFER_SIZE - totalBytesRead);
						if (bytesRead > 0) {
							totalBytesRead += bytesRead;
							if (totalBytesRead < BUFFER_SIZE)
								continue;
						}

						file.write(buffer, 0, totalBytesRead);
						advanceOffset(totalBytesRead);
						onProgressUpdate(totalBytesRead);
						totalBytesRead = 0;
					}
				} catch (Exception e) {
					// Bytes read before the failure are still written and recorded, so a retry
					// resumes exactly after them.
					if (totalBytesRead > 0) {
						file.write(buffer, 0, totalBytesRead);
						advanceOffset(totalBytesRead);
						onProgressUpdate(totalBytesRead);
					}
					throw e;
				} finally {
					Utils.closeCloseable(in);
					Utils.closeHttpEntity(entity);
				}

				// The worker ends when its range is used up and no chunk is left; otherwise it
				// requests its new range with the same request object.
				done = rangeStart == rangeEnd && !requestNextChunk(index);
				if (done || mStopped)
					break;

				response = executeRequest(true);
			}

			file.close();
			// onComplete(false) acts only once the shared count equals the file length, so only
			// the last worker to finish completes the task.
			if (done)
				onComplete(false);
		}

		private void advanceOffset(int bytesRead) throws IOException {
			// Saving the new start in the mapped slot is what lets a resume skip bytes already on
			// disk.
			rangeStart += bytesRead;
			setStartOffset(index, rangeStart);
		}

		private void downloadWhole(HttpResponse response) throws IOException {
			retryCount = 0;
			retryDelay = DEFAULT_RETRY_DELAY;
			try {
				mFileLength = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
				mDownloadRecord.setFileLength(mFileLength);
			} catch (Exception e) {
			}
			mNotifier.onReceiveFileLength(0, mFileLength);
			mDownloadedLength = 0;
			mDownloadRecord.setDownloadedLength(mDownloadedLength);
			InputStream in = null;
			HttpEntity entity = null;
			// Opening the FileOutputStream truncates the destination, so earlier range data is
			// discarded and counting restarts at zero.
			FileOutputStream out = new FileOutputStream(mDestFile);
			byte[] buffer = getBuffer();
			int bytesRead;
			int totalBytesRead = 0;
			try {
				bytesRead = 1;
				entity = response.getEntity();
				in = entity.getContent();
				while (bytesRead > 0) {
					bytesRead = in.read(buffer, totalBytesRead, BUFFER_SIZE - totalBytesRead);
					if (bytesRead > 0) {
						totalBytesRead += bytesRead;
						if (totalBytesRead < BUFFER_SIZE)
							continue;
					}
					out.write(buffer, 0, totalBytesRead);
					onProgressUpdate(totalBytesRead);
					totalBytesRead = 0;
				}

				// With a known Content-Length, a short body is an error; without one (length -1),
				// the end of the stream counts as success.
				if (mFileLength > 0 && mDownloadedLength < mFileLength)
					throw new IOException("received " + mDownloadedLength + " of " + mFileLength + " bytes");
				onComplete(true);
			} catch (Exception e) {
				if (totalBytesRead > 0) {
					out.write(buffer, 0, totalBytesRead);
					onProgressUpdate(totalBytesRead);
				}
				throw e;
			} finally {
				Utils.closeCloseable(in);
				Utils.closeCloseable(out);
				Utils.closeHttpEntity(entity);
			}
		}
	}

	/**
	 * If the URL is not a valid URI, only the part after the last slash is encoded and parsed
	 * again. A second failure propagates from the constructor, and an empty URL or one with no
	 * slash leaves mUri null.
	 */
	public DownloadTask(DownloadManager downloadManager, DownloadRecord downloadRecord,
			OnDownloadStateChangeListener notifier) {
		mDownloadManager = downloadManager;
		mDownloadRecord = downloadRecord;
		try {
			mUri = URI.create(downloadRecord.getDownloadUrl());
		} catch (Exception e) {
			String url = downloadRecord.getDownloadUrl();
			if(!TextUtils.isEmpty(url)){
				int startIndex = url.lastIndexOf('/');
				if (startIndex != -1 && url.length() >= startIndex + 1) {
					String fileName = url.substring(startIndex + 1);
					url = url.substring(0, startIndex + 1) + Uri.encode(fileName, "UTF-8");
					mUri = URI.create(url);
				}
			}
		}

		mDestFilePath = downloadRecord.getFileDestPath();
		mNotifier = notifier;
	}

	// 启动下载
	public void runTask(boolean force) {
		try {
			if (mDestFile == null) {
				mDestFile = new File(mDestFilePath);
			}
			// With force, the config file is mapped and worker 0 requests ranges; without it, no
			// config exists and worker 0 asks for the whole file. The mapped size is (3 + 2 × 3)
			// longs × 8 bytes = 72 bytes.
			if (force) {
				mConfigFile = new File(mDestFilePath + ".cfg");
				mConfigFileChannel = new RandomAccessFile(mConfigFile, "rw").getChannel();
				mConfigFileBuffer = mConfigFileChannel
						.map(FileChannel.MapMode.READ_WRITE, 0, (CONFIG_META_SIZE + CONFIG_SLOTS_PER_THREAD * THREAD_COUNT_PER_TASK)
								* Long.SIZE / Byte.SIZE).asLongBuffer();
			}
			DownloadWorker worker = new DownloadWorker(0);
			mWorkerList.add(worker);
			worker.startRequest(true, force);
		} catch (Exception e) {
			if (mDownloadRecord != null) {
				LogUtils.logDebug("download", "下载错误===" + mDownloadRecord.getGameName()
						+ mDownloadRecord.getSignature());
			}
			reportError(e);
		}
	}

	// 进度更新
	private synchronized void onProgressUpdate(int bytesRead) {
		// Synchronized because every worker thread adds to the same totals.
		mDownloadedLength += bytesRead;
		mDownloadRecord.setDownloadedLength(mDownloadedLength);
		speed += bytesRead;

		// speed holds the bytes counted since the last report, so listeners are notified at most
		// once per second with that sum.
		if (System.currentTimeMillis() - mLastUpdateTime >= 1000) {
			mDownloadRecord.setDownloadSpeed(speed);
			mLastUpdateTime = System.currentTimeMillis();
			if (!mStopped)
				mNotifier.onProgressUpdate(mDownloadRecord);
			speed = 0;
		}
	}

	// 下载完成
	private synchronized void onComplete(boolean force) {
		// force comes from a whole-body download; a ranged download completes only when the count
		// matches the length, and mDone keeps a second worker from completing it again.
		if (force || (!mDone && mDownloadedLength == mFileLength)) {
			try {
				mNotifier.onComplete(mDownloadRecord);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.closeCloseable(mConfigFileChannel);
			if (mConfigFile != null && mConfigFile.exists()) {
				FileUtil.deleteFileSafely(mConfigFile);
			}
			mDone = true;
			mStopped = true;
			// Removing the task from the running queue before startNextTask frees its place for
			// the next task.
			mDownloadManager.getBlockingQueue().remove(this);
			mDownloadManager.startNextTask();
		}
	}

	public void cancel() {

		stop();

		// Beyond stop(), cancel drops the task from the waiting queue and deletes both the config
		// and the partial file, so it cannot be resumed.
		mDownloadManager.getCacheQueue().remove(this);

		FileUtil.deleteFileSafely(mConfigFile);

		FileUtil.deleteFileSafely(mDestFile);
	}

	public void stop() {
		mStopped = true;
		// Aborting each request makes its worker exit without retrying; mStopped also ends reading
		// after the current chunk.
		for (int i = 0; i < mWorkerList.size(); i++) {
			mWorkerList.get(i).request.abort();
		}

		if (mConfigFileChannel != null) {
			try {
				mConfigFileChannel.close();
			} catch (IOException e) {
			}
		}

		mDownloadManager.getBlockingQueue().remove(this);

		// A finished task has already started the next one in onComplete.
		if (!mDone) {
			mDownloadManager.startNextTask();
		}
	}

	public void resume() {
		mStopped = false;
		mDownloadRecord.setDownloadedLength(mDownloadedLength);
		mWorkerList.clear();
		try {
			// put may block while the waiting queue is full; the task starts at once only when
			// fewer than MAX_RUNNING_TASKS are running.
			mDownloadManager.getCacheQueue().put(this);
			if (mDownloadManager.getBlockingQueue().size() < DownloadManager.MAX_RUNNING_TASKS) {
				mDownloadManager.startDownload(this);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 报告错误
	private synchronized void reportError(Exception e) {
		// Only the first error notifies the listener; stop() sets mStopped, so errors from other
		// workers after that are dropped.
		if (!mStopped) {
			stop();
			mNotifier.onError(mDownloadRecord, e);
		}
	}

	// 是否已停止
	public boolean isStopped() {
		return mStopped;
	}

	// 获取文件总大小
	public long getFileLength() {
		return mFileLength;
	}

	// 获取下载的文件大小
	public long getDownloadedLength() {
		return mDownloadedLength;
	}

	public OnDownloadStateChangeListener getNotifier() {
		return mNotifier;
	}

	// 获取Buffer缓存池
	private static byte[] getBuffer() {
		byte[] buffer = mBufferPool.get();
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
			mBufferPool.set(buffer);
		}
		return buffer;
	}

	// 请求剩余的块
	private synchronized boolean requestNextChunk(int index) {
		// Claims [cursor, cursor + chunk) for the slot and saves the new cursor. For a
		// 3,000,000-byte file at cursor 102,400, the slot gets [102,400, 1,150,976). Returns false
		// once the whole file has been handed out.
		if (mCurChunkOffset < mFileLength) {
			int chunkSize = (int) Math.min(mFileLength - mCurChunkOffset, REQUEST_CHUNK_SIZE);
			// The slot for thread i starts at long index 3 + 2i, and its end follows at +1.
			int configIndex = CONFIG_META_SIZE + index * CONFIG_SLOTS_PER_THREAD;
			mConfigFileBuffer.put(configIndex, mCurChunkOffset);
			mConfigFileBuffer.put(configIndex + 1, mCurChunkOffset + chunkSize);
			mCurChunkOffset += chunkSize;
			mConfigFileBuffer.put(CONFIG_CHUNK_OFFSET_INDEX, mCurChunkOffset);
			return true;
		}
		return false;
	}

	private void setStartOffset(int index, long offset) {
		mConfigFileBuffer.put(CONFIG_META_SIZE + index * CONFIG_SLOTS_PER_THREAD, offset);
	}

	private void setEndOffset(int index, long offset) {
		mConfigFileBuffer.put(CONFIG_META_SIZE + index * CONFIG_SLOTS_PER_THREAD + 1, offset);
	}

	private long getStartOffset(int index) {
		return mConfigFileBuffer.get(CONFIG_META_SIZE + index * CONFIG_SLOTS_PER_THREAD);
	}

	private long getEndOffset(int index) {
		return mConfigFileBuffer.get(CONFIG_META_SIZE + index * CONFIG_SLOTS_PER_THREAD + 1);
	}

	public DownloadRecord getDownloadRecord() {
		return mDownloadRecord;
	}

}
