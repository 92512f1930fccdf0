/*
 * Browses for DNS-SD services by multicasting mDNS queries from a UDP socket and parsing the
 * replies. addListeners registers one BrowseRequest per type, replays matching cached ServiceInfo
 * entries on the request's Handler, and queries only types with no cached hit. A socket must be
 * bound through bindSocket, because sends are skipped while none is set. sendQuery starts the
 * receive thread, which answers PTR replies with ANY queries and turns SRV, TXT and address
 * records into ServiceInfo entries. The requests and services lists are each guarded by their own
 * monitor, and the socket and thread fields by lock.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MdnsBrowser {
	/**
	 * Registered browse requests; every access synchronizes on this list.
	 */
	public ArrayList<BrowseRequest> requests = new ArrayList<>();
	/**
	 * Services found so far, shared by all requests and used as a cache by addListeners;
	 * synchronized on this list.
	 */
	public ArrayList<ServiceInfo> services = new ArrayList<>();
	public InetSocketAddress multicastAddress = null;
	/**
	 * Null until bindSocket succeeds or after bindSocket(null); read and replaced only under lock.
	 */
	public DatagramSocket socket = null;
	/**
	 * Each of these two thread fields is cleared by its own thread under lock when it ends, so a
	 * later call can start a fresh thread.
	 */
	public Thread receiveThread = null;
	public Thread queryThread = null;
	public Random random = null;
	/**
	 * Guards socket, receiveThread and queryThread.
	 */
	public Object lock = new Object();
	
	public static interface ServiceListener {
		void onServiceFound(ServiceInfo serv);
	}
	
	/**
	 * One listener's interest in one service type, plus the services already delivered to it, so
	 * that each service is reported to it only once.
	 */
	public static class BrowseRequest {
		public String type;
		public ServiceListener listener;
		public Handler handler;
		public ArrayList<ServiceInfo> services;
		
		public BrowseRequest(String type, ServiceListener listener) {
			this.type = type;
			this.listener = listener;
			// new Handler() binds to the creating thread's Looper, so listener callbacks run on
			// that thread, and that thread must have a Looper.
			this.handler = new Handler();
			this.services = new ArrayList<ServiceInfo>();
			
			// Drops one trailing dot so that "_ipp._tcp.local." and "_ipp._tcp.local" make equal
			// requests; a lone "." is kept.
			if (this.type.length() > 1 && this.type.endsWith("."))
				this.type = this.type.substring(0, this.type.length() - 1);
		}
		
		/**
		 * Equal when type and listener match; contains, indexOf and remove on requests rely on
		 * this.
		 */
		@Override
		public final boolean equals(Object obj) {
			return obj instanceof BrowseRequest &&
				type.equals(((BrowseRequest)obj).type) && listener.equals(((BrowseRequest)obj).listener);
		}
	}
	
	/**
	 * A resolved instance: its type and name are normalised on construction, and its TXT
	 * attributes are kept as raw bytes.
	 */
	public static class ServiceInfo {
		public ServiceInfo(NsdServiceInfo servInfo) {
			this(servInfo.getServiceType(), servInfo.getServiceName(),
				servInfo.getPort(),
				new InetAddress[]{ servInfo.getHost() },
				servInfo.getAttributes());
		}
		
		public ServiceInfo(String type, String name,
			int port, InetAddress[] addrs,
			Map<String, byte[]> attrs) {
			this.serviceType = stripTrailingDot(type);
			this.serviceName = stripUserPrefix(name);
			this.port = port;
			this.addresses = addrs;
			// The HashMap copy keeps later changes to the caller's map out of this object; a null
			// map gives an empty one.
			if (attrs != null)
				this.attributes = new HashMap<>(attrs);
			else
				this.attributes = new HashMap<>();
		}
		
		/**
		 * Throws IllegalArgumentException when the JmDNS service has no addresses, and skips
		 * properties whose byte value is null.
		 */
		public static ServiceInfo fromDnsRecord(javax.jmdns.ServiceEvent rec) {
			javax.jmdns.ServiceInfo ds = rec.getInfo();
			String type = rec.getType();
			String name = ds.getName();
			int port = ds.getPort();
			InetAddress[] addrs = ds.getInetAddresses();
			if (addrs == null || addrs.length == 0)
				throw new IllegalArgumentException("no address");
			
			Map<String, byte[]> dict = new HashMap<>();
			for (Enumeration<String> en = ds.getPropertyNames(); en.hasMoreElements(); ) {
				String attrName = en.nextElement();
				byte[] value = ds.getPropertyBytes(attrName);
				if (value != null)
					dict.put(attrName, value);
			}
			
			return new ServiceInfo(type, name, port, addrs, dict);
		}
		
		public static String stripLeadingDot(String v) {
			if (!v.startsWith(".")) return v;
			return v.length() > 1 ? v.substring(1) : "";
		}
		
		public static String stripTrailingDot(String v) {
			if (!v.endsWith(".")) return v;
			int len = v.length();
			return len > 1 ? v.substring(0, len - 1) : "";
		}
		
		/**
		 * Removes a trailing ".local" (six characters), so "_ipp._tcp.local" becomes "_ipp._tcp".
		 */
		public static String stripLocalSuffix(String v) {
			if (!v.endsWith(".local")) return v;
			return v.substring(0, v.length() - 6);
		}
		
		public static String stripUserPrefix(String name) { // xxxxxxxxxxxx@name
			// The part up to and including "@" is removed only when the first "@" is at index 12;
			// no "@", or an "@" anywhere else, leaves the name as it is.
			int idx = name.indexOf("@");
			return idx == 12 && name.length() > idx ? name.substring(idx + 1) : name;
		}
		
		public String serviceType;
		public String serviceName;
		public int port;
		public InetAddress[] addresses;
		public Map<String, byte[]> attributes;
		
		/**
		 * Returns null when the attribute is absent or when UTF-8 decoding throws.
		 */
		public String getAttribute(String name) {
			byte[] value = null;
			if (attributes != null && (value = attributes.get(name)) != null) {
				try {
					return new String(value, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Log.e("ZeroConfBrowser", "encoding error", ex);
				}
			}
			return null;
		}
		
		/**
		 * Both sides lose a leading dot and ".local", and the argument also loses a trailing dot;
		 * for example, "_ipp._tcp.local" matches "_ipp._tcp.local.", since both reduce to
		 * "_ipp._tcp".
		 */
		public boolean matchesType(String type) {
			String stripped = stripLocalSuffix(stripLeadingDot(serviceType));
			return stripped.equals(stripLeadingDot(stripLocalSuffix(stripTrailingDot(type))));
		}
		
		/**
		 * Equal when the two share at least one address and have the same port and a matching
		 * type, whatever their names and attributes; services.contains and remove rely on this.
		 */
		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof ServiceInfo)) return false;
			
			ServiceInfo serv = (ServiceInfo)obj;
			boolean hasAddress = false;
			List<InetAddress> addrs = Arrays.asList(addresses);
			for (InetAddress addr_ : serv.addresses) {
				if (addrs.contains(addr_)) {
					hasAddress = true;
					break;
				}
			}
			
			return hasAddress && port == serv.port && matchesType(serv.serviceType);
		}
		
		/**
		 * Takes the name and any non-empty attribute map from an equal service; an empty map keeps
		 * the old attributes, and an unequal service throws IllegalStateException.
		 */
		public void updateFrom(ServiceInfo serv) {
			if (equals(serv)) {
				serviceName = serv.serviceName;
				if (serv.attributes.size() > 0) {
					attributes.clear();
					attributes.putAll(serv.attributes);
				}
				return;
			}
			throw new IllegalStateException("invalid update info");
		}
		
		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			if (attributes != null) {
				for (String attrName : attributes.keySet()) {
					byte[] value = attributes.get(attrName);
					if (value == null) continue;
					try {
						// Values that fail UTF-8 decoding are logged and left out.
						sb.append(String.format("%s=%s, ", attrName, new String(value, "UTF-8")));
					} catch (UnsupportedEncodingException ex) {
						Log.e("ZeroConfBrowser", "encoding error", ex);
					}
				}
			}
			
			int len = sb.length();
			// Cuts the final ", " separator; with no attributes the length is 0 and stays 0.
			sb.setLength(len > 1 ? len - 2 : 0);
			return String.format("ServiceInfo type=[%s] name=[%s] port=%d addresses=%s properties={ %s }",
				serviceType, serviceName,
				port, Arrays.toString(addresses),
				sb.toString());
		}
	}
	
	public MdnsBrowser() {
		// The standard mDNS multicast group and port.
		multicastAddress = new InetSocketAddress("224.0.0.251", 5353);
		try {
			// Falls back to the default SecureRandom when SHA1PRNG is not available.
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException ex) {
			random = new SecureRandom();
		}
	}
	
	/**
	 * Returns how many requests were new; a type already registered for the same listener is
	 * logged and skipped. Types with no cached hit are queried on a new thread, but only if a
	 * socket is bound now; otherwise they are covered by the query thread that bindSocket starts
	 * later.
	 */
	public int addListeners(String[] types, ServiceListener listener) {
		ArrayList<BrowseRequest> queries = new ArrayList<>();
		int count = 0;
		
		for (String type : types) {
			final BrowseRequest request = new BrowseRequest(type, listener);
			boolean sendQuery = true;
			final ServiceInfo[] services;
			
			// requests is always taken before services here, and taking the services snapshot
			// while requests is held means a service the receive thread adds at the same time
			// reaches the new request only once, from either this snapshot or the receive thread's
			// pass.
			synchronized (requests) {
				if (requests.contains(request)) {
					Log.d("ZeroConfBrowser", "listener " + listener + " for type " + type + " already added");
					continue;
				}
				
				// new request
				requests.add(request);
				++count;
				
				// trigger cached items
				synchronized (this.services) {
					services = new ServiceInfo[this.services.size()];
					this.services.toArray(services);
					for (ServiceInfo serv_ : services) {
						// Cache hits use exact string equality with the request type, not
						// matchesType.
						if (serv_.serviceType.equals(request.type)) {
							final ServiceInfo serv = serv_;
							request.services.add(serv);
							request.handler.post(new Runnable() {
								public void run() {
									request.listener.onServiceFound(serv);
								}
							});
							sendQuery = false;
						}
					}
				}
			}
			
			if (sendQuery)
				queries.add(request);
		}
		
		if (queries.size() > 0) {
			synchronized (lock) {
				if (socket != null) {
					// Sending runs on its own thread so the caller does not block on network I/O.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								executeQueries(queries.toArray(new BrowseRequest[0]));
							} catch (Exception ex) {
								Log.e("ZeroConfBrowser", "executeQuery error", ex);
							}
						}
					});
					t.start();
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Passing the address already bound does nothing and returns true; any other address closes
	 * the old socket, and null only unbinds. Otherwise it binds the first free port from 7000 to
	 * 64999, sets a 5 s timeout and starts the query thread; it returns false if no port could be
	 * bound.
	 */
	public boolean bindSocket(InetAddress inaddr) {
		synchronized (lock) {
			if (socket != null) {
				if (inaddr != null && inaddr.equals(socket.getLocalAddress())) {
					Log.d("ZeroConfBrowser", "already bound to " + inaddr);
					return true;
				}
				socket.close();
				socket = null;
			}
			
			if (inaddr == null) return true;
			
			for (int port = 7000;; ++port) {
				try {
					socket = new DatagramSocket(port, inaddr);
				} catch (Exception ex) {
					if (port + 1 >= 65000) break;
					continue;
				}
				break;
			}
			
			if (socket != null) {
				try {
					// The timeout also ends the receive thread: after 5 s with no packet it
					// interrupts itself, and the next sendQuery starts a new one.
					int timeoutMs = 5000;
					socket.setSoTimeout(timeoutMs);
				} catch (SocketException ex) {
					Log.e("ZeroConfBrowser", "set timeout error", ex);
				}
				
				startQueryThread();
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Runs until interrupted, which happens once the socket is gone or a receive times out.
	 */
	public Runnable receiveTask = new Runnable() {
		public void run() {
			byte[] buffer = new byte[8972];
			Thread me = Thread.currentThread();
			DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
			
			while (!me.isInterrupted()) {
				// Resets the packet to the whole buffer on each pass, because receive shrinks its
				// length and the PTR branch points it at an outgoing message.
				pkt.setData(buffer, 0, buffer.length);
				DatagramSocket sock = null;
				
				try {
					synchronized (lock) {
						sock = socket;
					}
					if (sock == null) {
						Log.d("ZeroConfBrowser", "no socket for receive");
						// Self-interrupt, then continue returns to the while check, which ends the
						// loop.
						me.interrupt();
						continue;
					}
					
					// receive
					sock.receive(pkt);
					DnsMessage msg = DnsMessage.parse(buffer);
					DnsQuestion[] questions = msg.getQuestions();
					if (questions.length != 1) {
						// multiple questions?
						Log.d("ZeroConfBrowser", "query has unexpected question count");
						continue;
					}
					
					// check question type
					if (questions[0].getType() == DnsRecord.Type.PTR) {
						DnsRecord[] recs = msg.getAnswers();
						for (DnsRecord rec : recs) {
							DnsRecordData rd = rec.getData();
							if (rd instanceof PtrRecordData) {
								PtrRecordData prd = (PtrRecordData)rd;
								String name = prd.getName();
								String qname = questions[0].getName();
								// message may contain multiple answers, skip if does not match question
								if (!name.endsWith(qname)) {
									Log.d("ZeroConfBrowser",
										String.format("skipping PTR %s (type is not %s)", name, qname));
									continue;
								}
								
								// send query
								DnsQuestion query = new DnsQuestion();
								query.setClass(DnsRecord.Class.IN);
								query.setType(DnsRecord.Type.ANY);
								query.setName(name);
								
								DnsMessage req = new DnsMessage();
								req.addQuestion(query);
								req.setId(random.nextInt());
								
								byte[] reqData = req.encode();
								pkt.setData(reqData, 0, reqData.length);
								pkt.setSocketAddress(multicastAddress);
								
								synchronized (lock) {
									if (socket == null) {
										Log.d("ZeroConfBrowser", "no socket for send");
										// This continue moves on to the next answer record.
										continue;
									}
									socket.send(pkt);
								}
							}
						}
						// PTR messages are never scanned for service records.
						continue;
					}
					
					// check records
					ArrayList<DnsRecord> recs = new ArrayList<>();
					recs.addAll(Arrays.asList(msg.getAnswers()));
					recs.addAll(Arrays.asList(msg.getAdditionals()));
					
					String type = null;
					String name = null;
					SrvRecordData srv = null;
					TxtRecordData txt = null;
					ArrayList<InetAddress> addrList = new ArrayList<>();
					boolean hasIPv4 = false;
					
					for (DnsRecord rec : recs) {
						DnsRecordData rd = rec.getData();
						if (srv == null && rd instanceof SrvRecordData) {
							srv = (SrvRecordData)rd;
							name = rec.getName();
						} else if (txt == null && rd instanceof TxtRecordData) {
							txt = (TxtRecordData)rd;
						} else if (rd instanceof ARecordData || rd instanceof AaaaRecordData) {
							InetAddress addr = InetAddress.getByAddress(rd.getAddress());
							if (!hasIPv4) hasIPv4 = addr instanceof Inet4Address;
							addrList.add(addr);
						}
					}
					
					if (name != null) {
						// Splits the SRV owner name at its first dot: "Printer._ipp._tcp.local"
						// gives the name "Printer" and the type "_ipp._tcp.local".
						int idx = name.indexOf('.');
						if (idx == -1 || name.length() == idx) {
							Log.e("ZeroConfBrowser", "invalid srv name: " + name);
							continue;
						}
						type = name.substring(idx + 1);
						name = name.substring(0, idx);
					}
					
					// A service is reported only with an SRV record and at least one IPv4 address,
					// so IPv6-only replies are dropped.
					if (srv == null || type == null || addrList.size() <= 0 || !hasIPv4)
						continue;
					
					Map<String, byte[]> dict = txt != null ? txt.getAttributes() : null;
					ServiceInfo serv = new ServiceInfo(type, name, srv.getPort(), addrList.toArray(new InetAddress[0]), dict);
					synchronized (services) {
						// contains uses ServiceInfo.equals, so a service with a known address,
						// port and type is not added again, and the cached entry is not refreshed.
						if (!services.contains(serv))
							services.add(serv);
					}
					synchronized (requests) {
						for (final BrowseRequest request_ : requests) {
							final ServiceInfo serv_ = serv;
							final BrowseRequest request = request_;
							// Exact comparison with the type taken from the SRV name, before
							// ServiceInfo normalises it.
							if (!request.type.equals(type) || request.services.contains(serv))
								continue;
							
							request.services.add(serv);
							request.handler.post(new Runnable() {
								public void run() {
									request.listener.onServiceFound(serv_);
								}
							});
						}
					}
				} catch (SocketTimeoutException ex) {
					me.interrupt();	// stop receiving after a timeout
					continue;
				} catch (Exception ex) {
					Log.e("ZeroConfBrowser", "socket error", ex);
					continue;
				}
			}
			
			synchronized (lock) {
				// Cleared under lock so that sendQuery can start a fresh receive thread.
				receiveThread = null;
			}
		}
	};
	
	public boolean isBoundTo(InetAddress inaddr) {
		synchronized (lock) {
			return socket != null && inaddr != null && inaddr.equals(socket.getLocalAddress());
		}
	}
	
	/**
	 * At most one query thread runs at a time; it queries a snapshot of all current requests.
	 */
	public void startQueryThread() {
		synchronized (lock) {
			if (queryThread == null) {
				queryThread = new Thread(new Runnable() {
					public void run() {
						BrowseRequest[] queries;
						// copy for thread safety
						synchronized (requests) {
							queries = requests.toArray(new BrowseRequest[0]);
						}
						executeQueries(queries);
						synchronized (lock) {
							queryThread = null;
						}
					}
				});
				queryThread.start();
			}
		}
	}
	
	/**
	 * Sends one PTR query per distinct type, so two listeners on one type cause a single query; a
	 * failure is logged and the remaining types are still sent.
	 */
	public final void executeQueries(BrowseRequest[] queries) {
		ArrayList<String> types = new ArrayList<>();
		for (BrowseRequest q : queries) {
			try {
				if (types.contains(q.type)) continue;
				types.add(q.type);
				sendQuery(q);
			} catch (Exception ex) {
				Log.e("ZeroConfBrowser", "executeQuery error", ex);
			}
		}
	}
	
	/**
	 * Does nothing when unbound. The send happens under lock so the socket cannot be closed
	 * mid-send, and the receive thread is started here if none is running.
	 */
	public final void sendQuery(BrowseRequest query) throws IOException {
		DnsQuestion question = new DnsQuestion();
		question.setClass(DnsRecord.Class.IN);
		question.setType(DnsRecord.Type.PTR);
		question.setName(query.type);
		
		DnsMessage msg = new DnsMessage();
		msg.addQuestion(question);
		msg.setId(random.nextInt());
		
		byte[] data = msg.encode();
		DatagramPacket pkt = new DatagramPacket(data, data.length);
		pkt.setSocketAddress(multicastAddress);
		
		synchronized (lock) {
			if (socket == null) {
				Log.d("ZeroConfBrowser", "no socket for send");
				return;
			}
			socket.send(pkt);
			if (receiveThread == null) {
				receiveThread = new Thread(receiveTask);
				receiveThread.start();
			}
		}
	}
	
	/**
	 * Returns false when no equal request exists. The stored instance is fetched because it, not
	 * the argument, holds the delivered services. If no other request has the same type, those
	 * services leave the shared cache, so a later addListeners queries again.
	 */
	public final boolean removeListener(BrowseRequest request) {
		boolean present = false;
		synchronized (requests) {
			if (!requests.contains(request)) {
				Log.d("ZeroConfBrowser", "listener " + request.listener +
					" for type " + request.type + " does not exist");
				return false;
			}
			request = requests.get(requests.indexOf(request));
			requests.remove(request);
			
			// determine if there are other requests of same type
			present = false;
			for (BrowseRequest r : requests) {
				if (r.type.equals(request.type)) {
					present = true;
					break;
				}
			}
		}
		// remove cached entries from services list when there are no other requests of same type
		if (!present) {
			synchronized (services) {
				for (ServiceInfo serv : request.services)
					services.remove(serv);
			}
		}
		request.services.clear();
		return true;
	}
	
	public int removeAllListeners() {
		int count = 0;
		synchronized (requests) {
			// Iterates a copy because removeListener changes requests; the monitor is reentrant,
			// so removeListener can lock it again.
			BrowseRequest[] vars = requests.toArray(new BrowseRequest[0]);
			for (BrowseRequest request : vars) {
				if (removeListener(request))
					++count;
			}
		}
		return count;
	}
}
