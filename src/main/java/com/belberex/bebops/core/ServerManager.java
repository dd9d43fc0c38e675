/*
 * Runs HTTP requests one at a time on a single background thread, which the constructor starts,
 * and reports each result to listeners. Callers build a QueueEntry, usually through doSendMail or
 * doGetJSONCats, and enqueue it. run takes entries in FIFO order under the queue lock, performs a
 * POST or GET, writes the outcome into the entry's response field and passes that same entry to
 * every registered listener on the worker thread. The queue and the listener list are shared
 * between caller threads and the worker, each guarded by synchronizing on the list itself; stop
 * ends the loop and drops pending entries.
 */
package com.belberex.bebops.core;

import android.net.Uri;
import android.util.Log;

import com.zenrodor.MyLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerManager implements Runnable {

	private final ArrayList<QueueEntry> queue;
	private final ArrayList<ServerListener> listeners;
	private boolean stopped;
	/**
	 * Holds the user agent and the two endpoint templates used by the action methods; filled once
	 * in the constructor.
	 */
	private Hashtable<String, String> urls;


	/**
	 * Values for QueueEntry.httpMethod; any value other than METHOD_POST is sent as GET.
	 */
	public static final int METHOD_POST = 2;
	public static final int METHOD_GET = 3;
	/**
	 * Values for QueueEntry.method, letting listeners tell which action an entry came from;
	 * GET_JSON equals METHOD_POST numerically, but they go into separate fields.
	 */
	public static final int SEND_MAIL = 1;
	public static final int GET_JSON = 2;

	/**
	 * Fixed response values besides a body; a listener compares against these before treating
	 * response as body text.
	 */
	public static final String OK = "OK";
	public static final String ERROR = "ERROR";
	public static final String TIMEOUT = "TIMEOUT";
    public static final String NORESULTS = "NORESULTS";

	public ServerManager() {
		super();

		queue = new ArrayList<QueueEntry>();
		listeners = new ArrayList<ServerListener>();

		urls = new Hashtable<String, String>();
		urls.put("ua", "Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");


		urls.put("url", "http://studio.example/FuntasticFace/app/sendmail.asp");

		urls.put("urljson", "http://www.studio.example/BeBops/iOS/store.php?v=%1$s&l=%2$s");

		// The worker starts before the constructor returns, so entries finished before any
		// listener registers are delivered to no one.
		new Thread(this).start();

	}

	public void registerListener(ServerListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(ServerListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Can be called from any thread; notify wakes the worker if it is waiting on an empty queue.
	 */
	public void enqueue(QueueEntry qe) {

		MyLog.d(MyLog.logName,"Manager add entry request: "+qe.request);
		MyLog.d(MyLog.logName,"Manager add entry body: "+qe.requestBody);

		synchronized (queue) {
			queue.add(qe);
			queue.notify();
		}

	}


	@Override
	public void run() {
		QueueEntry qe;

		// Begin ServerManager loop
		while (!stopped || !queue.isEmpty()) {

			qe = null;
			synchronized (queue) {

				// Waits only while running and idle; an InterruptedException is ignored and the
				// wait repeats. After stop the wait ends with qe still null if the queue is empty,
				// so the continue returns to the outer test, which then exits.
				while (!stopped && queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
					}
				}

				if (!queue.isEmpty()) {
					// Taking and removing under the lock means each entry is handled exactly once.
					qe = queue.get(0);
					queue.remove(0);
				}
			}
			if (qe == null)
				continue;

            // A fresh client per entry, with 10-second connection and read timeouts.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);



			try {



				// Trims the URL in place, so listeners see the trimmed request.
				qe.request = qe.request.trim();

				HttpResponse response;
				HttpEntity entity;
				if (qe.httpMethod == METHOD_POST) {
					HttpPost post = new HttpPost(qe.request);
					post.addHeader("User-Agent", urls.get("ua"));
					post.addHeader("Content-Type",
							"application/x-www-form-urlencoded");

					// The body is sent as the caller built it; doSendMail percent-encodes each
					// value with Uri.encode.
					StringEntity se = new StringEntity(qe.requestBody);

					se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
							"application/x-www-form-urlencoded"));
					post.setEntity(se);

					response = client.execute(post);
				} else {

					HttpGet get = new HttpGet(qe.request);
					get.addHeader("User-Agent", urls.get("ua"));
					get.addHeader("Content-Type", "application/json");

					response = client.execute(get);
				}

				// A status other than 200 gives ERROR; a 200 with an entity gives the body text,
				// or NORESULTS if it is empty; a 200 without an entity gives ERROR.
				if (response.getStatusLine().getStatusCode() != 200) {
					qe.response = ERROR;
				} else {
					qe.response = OK;

					entity = response.getEntity();

					if (entity != null) {
						qe.response = EntityUtils.toString(entity);
                        if (qe.response == null || qe.response.equals("")) qe.response = NORESULTS;

					} else {
						qe.response = ERROR;
					}
				}

				MyLog.d(MyLog.logName, qe.response);


			} catch (SocketTimeoutException t) {
				if (MyLog.LEVEL == Log.DEBUG) t.printStackTrace();
				qe.response = TIMEOUT;
			} catch (IOException e) {
                // Any other I/O failure, such as a refused connection, is reported as TIMEOUT as
                // well.
                if (MyLog.LEVEL == Log.DEBUG) e.printStackTrace();
                qe.response = TIMEOUT;
			}

			// Listeners run on this worker thread, so UI updates in a listener need to be posted
			// to the main thread.
			notifyListeners(qe);

		}

	}

	/**
	 * Clears listeners and pending entries, then wakes the worker; a request already in flight
	 * still completes, but no listener remains to be told.
	 */
	public void stop() {
		synchronized (queue) {
			listeners.clear();
			stopped = true;
			queue.clear();
			queue.notify();
		}
	}

	private void notifyListeners(QueueEntry qe) {

		// A copy, so a listener may register or remove listeners, itself too, while it is told.
		Iterator<ServerListener> i;
		synchronized (listeners) {
			i = new ArrayList<ServerListener>(listeners).iterator();
		}
		while (i.hasNext()) {
			ServerListener listener = i.next();
			listener.ServerEvent(qe);
		}
	}

	// Actions
	public void doSendMail(String sender, String email, String text,
			String subject) {
		// Posts four form fields to the mail endpoint; with sender "a b" the body starts
		// sender=a%20b&email=.
		StringBuilder sb = new StringBuilder(100).append(urls.get("url"));
		StringBuilder requestBody = new StringBuilder(100);
		requestBody.append("sender=").append(Uri.encode(sender)).append("&email=")
				.append(Uri.encode(email)).append("&text=").append(Uri.encode(text))
				.append("&subject=").append(Uri.encode(subject));

		enqueue(new QueueEntry(this, METHOD_POST, SEND_MAIL, sb.toString(),
				requestBody.toString(), false));
	}



    /**
     * Fills the JSON template positionally, version first and language second, e.g. 5 and "en"
     * give v=5&l=en; the language is inserted without URL encoding.
     */
    public void doGetJSONCats(int version, String language){
        StringBuilder sb = new StringBuilder(100).append(String.format(urls.get("urljson"),version,language));

        enqueue(new QueueEntry(this, METHOD_GET, GET_JSON, sb.toString(),null, false));
    }

	/**
	 * One request and its result; response stays null until the worker fills it just before the
	 * listeners are called.
	 */
	public static class QueueEntry {
		// user variables
		public int httpMethod;
		public int method;
		public String request;
		public String requestBody;
		public String response;
		public boolean useSession;
		// internal variables
		final ServerManager manager;


		public QueueEntry(ServerManager manager, int httpMethod, int method,
						String request, String requestBody, boolean useSession) {

			this.manager = manager;
			this.useSession = true;

			this.httpMethod = httpMethod;
			this.method = method;
			this.request = request;
			this.requestBody = requestBody;
			this.useSession = useSession;
		}
	}

}
