package com.io.crash.nineoutoften;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns one socket at a time and three tasks on one scheduler: a Writer that runs for the handler's
 * whole life, a Reader for each connection attempt, and a repeating Heartbeat. All of them read
 * and write the connected field.
 */
public class NetworkHandler
{
	public static final int MESSAGE_PROTOCOL_VERSION = 1;

	private volatile Socket socket; // the socket to the server
	private ScheduledExecutorService service; // the scheduler for reader, writer and heartbeat tasks
	private LinkedBlockingQueue<Message> messageQueue; // the queue of messages to send
	private Reader reader; // the reader to run in the background
	private Writer writer; // the writer to run in the background
	private Heartbeat heartbeat; // the heartbeat to run in the background
	private volatile int connected; // connection status: 0 disconnected, 1 connecting, 2 connected
	private String username; // username, for quick reconnecting
	private String token; // token, for quick reconnecting
	private String addr; // cache of network info, for quick reconnecting
	private int port;
	private boolean wasPaused;

	/**
	 * Creates a NetworkHandler, has to call connect() to get it to start
	 */
	public NetworkHandler()
	{
		messageQueue = new LinkedBlockingQueue<Message>();
		reader = new Reader();
		writer = new Writer();
		heartbeat = new Heartbeat();
		// Three threads are used so the blocking Writer, a Reader and the Heartbeat can run at
		// once. The Writer starts here, before any connect(), so a message taken while not
		// connected is dropped rather than queued again.
		service = Executors.newScheduledThreadPool(3);
		service.schedule(writer, 0, TimeUnit.SECONDS);
		connected = 0;
		wasPaused = false;
		addr = null;
		port = 0;
	}

	/**
	 * Opens a socket connection to the server in the background, and sends a verify message.
	 * 
	 * @param String addr - IP address of server
	 * @param int port - Port to connect to
	 * @param String username - Username of user
	 * @param String token - Token of user
	 */
	public void connect(String addr, int port, String username, String token)
	{
		this.username = username;
		this.token = token;
		// Status stays 1 until the Reader's connect succeeds. A new Socket is made each time
		// because a closed Socket cannot be connected again.
		connected = 1;
		socket = new Socket();
		reader.setArgs(username, token, addr, port, null, null);
		service.schedule(reader, 0, TimeUnit.SECONDS);
	}

	/**
	 * Either reconnects to the most recently successful server saved in memory,
	 * or runs the given connect task with the specified view.
	 * 
	 * @param String username - Username of user
	 * @param String token - Token of user
	 * @param View view- the view to pass to the connect task
	 */
	public void trySavedConnection(String username, String token, View view, AsyncTask task)
	{
		// addr and port are cached only after a successful connect and are cleared on failure, so
		// both being unset means there is no server to reuse.
		if (addr == null && port == 0)
		{ // connect for the first time through the task
			task.execute(view, username, token);
		}
		else
		{ // connect on new thread
			this.username = username;
			this.token = token;
			connected = 1;
			socket = new Socket();
			// The view and task are passed so that a failed quick reconnect falls back to running
			// the task.
			reader.setArgs(username, token, addr, port, view, task);
			service.schedule(reader, 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * Resets the saved addr and port to nothing.
	 */
	public void resetSavedConnection()
	{
		addr = null;
		port = 0;
	}

	/**
	 * Disconnects from the server by closing the socket, and clearing the message queue
	 */
	public void disconnect()
	{
		if (connected != 0)
		{
			// Setting 0 before closing makes the Reader loop exit, and its catch then skips
			// reporting the read error that the close causes.
			connected = 0;
			if (socket != null)
			{
				try
				{
					Activity activity = BackgroundHelper.glob().getCurrentActivity();
					if (activity instanceof NetworkMessageHandler)
					{
						BackgroundHelper.glob().delay(1, new Runnable()
						{
							@Override
							public void run()
							{
								((NetworkMessageHandler)activity).onBackgroundDisconnect();
							}
						});
					}
					socket.close();
					socket = null;
					// Pending messages are dropped so they are not sent on the next connection.
					messageQueue.clear();
				}
				catch (IOException e)
				{
					Crashlytics.logException(e);
				}
			}
		}
	}

	/**
	 * Sends a Message to the server
	 * 
	 * @param Message m - The message to send
	 */
	public void sendMessage(Message m)
	{
		try
		{
			messageQueue.put(m);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void startHeartbeat()
	{
		heartbeat.stopIfRunning();
		// First beat comes after 3 seconds, then one every 12 seconds. Any earlier schedule is
		// cancelled first, so only one heartbeat runs.
		ScheduledFuture heartbeatFuture = service.scheduleAtFixedRate(heartbeat, 3, 12, TimeUnit.SECONDS);
		heartbeat.setFuture(heartbeatFuture);
	}

	public void pause()
	{
		if (connected == 2)
		{
			wasPaused = true;
			// wasPaused lets resume() reconnect with the saved credentials once this connection
			// has closed.
			sendMessage(new Message(MessageType.MSG_BACKGROUND));
		}
	}

	public void resume()
	{
		// Only reconnects if pause() saw a live connection. The flag is cleared so a second resume
		// does nothing.
		if (connected == 0 && wasPaused)
		{
			trySavedConnection(username, token, null, new ConnectActivity.RouterConnectTask());
			wasPaused = false;
		}
	}

	public int getConnectStatus()
	{
		return connected;
	}

	private class Heartbeat implements Runnable
	{
		private byte[] heartBeatBytes; // the byte array to send
		private ScheduledFuture myFuture; // allow stopping self

		/**
		 * Creates a heartbeat that periodically sends a heartbeat message over the socket.
		 */
		public Heartbeat()
		{
			// Built once and reused for every beat.
			this.heartBeatBytes = new Message(MessageType.MSG_HEARTBEAT).toBytes();
			this.myFuture = null;
		}

		public void setFuture(ScheduledFuture f)
		{
			myFuture = f;
		}

		public void stopIfRunning()
		{
			if (myFuture != null && !myFuture.isCancelled())
			{
				myFuture.cancel(true);
			}
		}

		@Override
		public void run()
		{
			if (connected == 2)
			{
				try
				{
					// send a short heartbeat message, to make sure connection open
					socket.getOutputStream().write(heartBeatBytes);
					socket.getOutputStream().flush();
				}
				catch (Exception e)
				{
					Crashlytics.logException(e);
				}
			}
			else
			// heartbeat has stopped due to lack of connection
			{
				// The task cancels its own schedule; startHeartbeat() must run again to restart
				// it.
				myFuture.cancel(false);
			}
		}
	}

	// the reader task
	private class Reader implements Runnable
	{
		private String username; // username to send to server
		private String token; // token to send to server
		private String addr; // address to connect to
		private int port; // port to connect to
		private View view; // view to pass to the task
		private AsyncTask task; // to redirect output when failed

		/**
		 * Configures arguments that are used when connecting, except for cached values.
		 * 
		 * @param String username - username
		 * @param String token - token
		 * @param View view - View to pass to the task when connecting fails
		 */
		public void setArgs(String username, String token, String addr, int port, View view, AsyncTask task)
		{
			this.username = username;
			this.token = token;
			this.view = view;
			this.task = task;
			this.addr = addr;
			this.port = port;
		}

		/**
		 * When executed, connects to the server and reads messages forever, until the connection is interrupted.
		 */
		@Override
		public void run()
		{
			// This attempt's own socket: a later connect() puts a new one in the field, which this
			// Reader must neither read nor close.
			Socket mySocket = socket;
			try
			{
				// Gives up after 10000 ms (10 s), which lands in the SocketTimeoutException
				// branch.
				socket.connect(new InetSocketAddress(addr, port), 10000);
				connected = 2;
				// Cached only on success, so trySavedConnection reuses the last server that
				// answered.
				NetworkHandler.this.addr = addr;
				NetworkHandler.this.port = port;
				Message verifyMessage = new Message();
				// Write order defines the verify message: an int, the username, the int 1, then
				// the token.
				verifyMessage.writeInt((username.equals("NineOuttaTenTest")) ? 99 : 1);
				verifyMessage.writeString(NetworkHandler.this.username);
				verifyMessage.writeInt(1);
				verifyMessage.writeString(token);
				socket.getOutputStream().write(verifyMessage.toBytes());
				socket.getOutputStream().flush();
			}
			catch (Exception e)
			{
				Crashlytics.logException(e);
				String failMsg;
				if (e instanceof SocketTimeoutException)
				{
					failMsg = "there was a timeout when trying to reach the server, check your connection.";
				}
				else if (e instanceof ConnectException)
				{
					failMsg = "the connection was refused by the server.";
				}
				else if (e instanceof NoRouteToHostException)
				{
					failMsg = "there was no route to the host found.";
				}
				else if (e instanceof UnknownHostException)
				{
					failMsg = "the host could not be resolved.";
				}
				else
				{
					failMsg = "unknown error: " + e.toString();
				}
				// Clearing the cache sends the next trySavedConnection through the task instead.
				disconnect();
				NetworkHandler.this.addr = null;
				NetworkHandler.this.port = 0;
				if (task != null)
				{
					task.execute(view, username, token);
				}
				else
				{
					BackgroundHelper.glob().onSelfDisconnect("Failed to connect to the server because " + failMsg);
				}
			}
			BackgroundHelper bghelper = BackgroundHelper.glob();
			// Also reached after a failed connect. The loop is then skipped because connected is
			// 0, and the heartbeat cancels itself on its first run.
			startHeartbeat();
			while (connected == 2 && socket == mySocket)
			{
				try
				{
					// Each message is handed to BackgroundHelper between resetLock and
					// waitForLock, so the next read waits on that lock.
					bghelper.resetLock();
					Message incoming = Message.parseMessage(socket.getInputStream());
					bghelper.onNetworkMessage(incoming);
					bghelper.waitForLock();
				}
				catch (Exception e)
				{
					// A read that fails after disconnect() is expected and is not reported.
					if (connected == 2)
					{
						Crashlytics.logException(e);
						disconnect();
						BackgroundHelper.glob().onSelfDisconnect("There was an error while reading.");
					}
				}
			}
			try
			{
				if (mySocket != null)
				{
					mySocket.close();
				}
			}
			catch (Exception e)
			{
				Crashlytics.logException(e);
			}
		}
	}

	// the writer task
	private class Writer implements Runnable
	{
		/**
		 * Writes queued messages to the server forever.
		 */
		@Override
		public void run()
		{
			// take() blocks until a message is queued; this loop never ends.
			while (true)
			{
				try
				{
					Message m = messageQueue.take();
					if (connected == 2 && socket != null)
					{
						socket.getOutputStream().write(m.toBytes());
						socket.getOutputStream().flush();
						// Writing a background message (type 4) closes the connection from
						// this side.
						if ((Integer)m.getArg(0) == MessageType.MSG_BACKGROUND)
						{
							disconnect();
						}
					}
				}
				catch (Exception e)
				{
					Crashlytics.logException(e);
				}
			}
		}
	}
}
