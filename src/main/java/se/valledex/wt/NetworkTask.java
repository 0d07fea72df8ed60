/*
 * Drains the shared queue of MyLocation points on each timer run. Each point can be appended as a
 * text line to a file and packed into one UDP datagram for a configured server. A packet starts
 * with the 32-bit identity and 7-bit battery level, then pending retransmit points, then new
 * points, delta-chained through prevLocation. On setup or send failure the packed points move to
 * reTxQueue for the next run. Retransmit points more than 15 s older than the latest fix are
 * dropped. Settings come from Intent extras.
 */
package se.valledex.wt;

import android.content.Intent;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimerTask;

class NetworkTask extends TimerTask {
	public static final int IDENTITY_BITS = 32;
	public static final int BATTERY_BITS = 7;
	public static final int BUF_SIZE = 512;
	public static final long THRESHOLD_TIME = 15000;

	private final NetworkStatus networkStatus;
	private final Queue<MyLocation> queue;
	private final Queue<MyLocation> reTxQueue;
	private final String hostname;
	private final int portnumber;
	private final long identity;
	private final MyBitBuffer buf;
	private final boolean sendToServer;
	/**
	 * The socket is rebuilt on any run where either flag is false.
	 */
	private boolean setupOk;
	private boolean sendOk;
	private DatagramSocket datagramSocket;
	private DatagramPacket datagramPacket;
	private PrintWriter printWriter;
	private MyLocation prevLocation;

	public NetworkTask (Intent intent, NetworkStatus networkStatus, Queue<MyLocation> queue) {
		this.networkStatus = networkStatus;
		this.queue = queue;
		sendToServer = intent.getBooleanExtra("sendToServer", false);
		hostname = intent.getStringExtra("hostname");
		portnumber = intent.getIntExtra("portnumber", 0);
		identity = intent.getLongExtra("identity", 0);
		buf = new MyBitBuffer(BUF_SIZE);
		setupOk = false;
		sendOk = false;
		reTxQueue = new LinkedList<>();
		if (intent.getBooleanExtra("saveToFile", false)) {
			try {
				printWriter = new PrintWriter(new FileOutputStream(intent.getStringExtra("filename"), true));
			} catch (Exception e) {
				networkStatus.setStatusString(e.toString());
			}
		}
	}

	public void reset () {
		if (datagramSocket != null) datagramSocket.close();
		if (printWriter != null) printWriter.close();
		reTxQueue.clear();
	}

	@Override
	public void run() {
		// Skips the run, including socket setup, when there is nothing to send.
		if (reTxQueue.isEmpty() && queue.isEmpty()) return;
		try {
			if (sendToServer && !(setupOk && sendOk)) {
				try {
					InetSocketAddress serverAddress = new InetSocketAddress(hostname, portnumber);
					// An unresolved host leaves setupOk false, so this run's points go to
					// reTxQueue.
					if (serverAddress.isUnresolved()) {
						setupOk = false;
					} else {
						if (datagramSocket != null) datagramSocket.close();
						datagramSocket = new DatagramSocket();
						datagramPacket = new DatagramPacket(buf.getBuffer(), BUF_SIZE, serverAddress);
						setupOk = true;
						networkStatus.setStatusString("Network Setup OK");
					}
				} catch (Exception e) {
					setupOk = false;
					networkStatus.setStatusString(e.toString());
				}
			}

			Queue<MyLocation> sendQueue = new LinkedList<>();

			// Based on the latest fix's time; a fix at 100000 ms keeps only retransmits from 85000
			// ms on.
			long threshold = networkStatus.getLatestTimestamp() - THRESHOLD_TIME;
			// Cleared so the first point of each packet is written in full rather than as a delta.
			prevLocation = null;
			if (sendToServer) {
				buf.reset();
				buf.uput(identity, IDENTITY_BITS);
				buf.uput(networkStatus.getBatteryLevel(), BATTERY_BITS);
				while (!reTxQueue.isEmpty()) {
					MyLocation l = reTxQueue.remove();
					if (l.getTime() >= threshold) {
						l.put(buf, prevLocation);
						prevLocation = l;
						sendQueue.add(l);
						networkStatus.addReTxPoints(1);
					} else {
						networkStatus.addDroppedPoints(1);
					}
				}
			}
			while (!queue.isEmpty()) {
				MyLocation l = queue.remove();
				// Every new point goes to the file whether or not sending is enabled;
				// retransmitted points are not written again.
				l.printToFile(printWriter);
				if (sendToServer) {
					l.put(buf, prevLocation);
					prevLocation = l;
					sendQueue.add(l);
				}
				networkStatus.addTransmittedPoints(1);
			}
			if (printWriter != null) printWriter.flush();

			if (sendToServer) {
				if (setupOk) {
					try {
						// Limits the datagram to the bytes actually packed instead of the full
						// 512-byte buffer.
						datagramPacket.setLength(buf.getUsedBytes());
						datagramSocket.send(datagramPacket);
						sendOk = true;
						networkStatus.setStatusString("Send OK");
						networkStatus.addTransmittedBytes(buf.getUsedBytes());
						networkStatus.addTransmittedPackets(1);
						sendQueue.clear();
					} catch (Exception e) {
						sendOk = false;
						networkStatus.setStatusString(e.toString());
					}
				}
				if (!(setupOk && sendOk)) {
					while (!sendQueue.isEmpty()) {
						reTxQueue.add(sendQueue.remove());
					}
				}
			}
		} catch (Exception e) {
			networkStatus.setStatusString(e.toString());
			// On an unexpected error, unsent new points are discarded rather than kept for
			// retransmit.
			queue.clear();
		}
	}
}
