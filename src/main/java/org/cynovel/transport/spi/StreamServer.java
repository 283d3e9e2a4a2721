/*
 * Serves the HTTP side of a UPnP stack on a port the system picks. Each request is routed by its
 * method and path suffix to a handler: GET for descriptors and icons, POST for SOAP actions,
 * SUBSCRIBE and UNSUBSCRIBE for GENA subscriptions, and NOTIFY for events from remote services.
 * The Router supplies the enabled flag and the UpnpService, whose registry maps request URIs to
 * resources and subscriptions. Each handler returns a response message, returns null, or throws an
 * HttpException carrying a status. openInput turns that outcome into a status, headers and a body.
 * A new local subscription also starts a thread that sends its first event.
 */
package org.cynovel.transport.spi;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.cynovel.HttpServer;
import org.cynovel.UpnpHeader;
import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.binding.xml.UDA10ServiceDescriptorBinder;
import org.cynovel.model.action.ActionArgumentValue;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.gena.LocalGENASubscription;
import org.cynovel.model.gena.RemoteGENASubscription;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.message.HttpResponseMessage;
import org.cynovel.model.message.UpnpHeaders;
import org.cynovel.model.message.UpnpRequest;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.Action;
import org.cynovel.model.meta.Icon;
import org.cynovel.model.meta.LocalDevice;
import org.cynovel.model.meta.LocalService;
import org.cynovel.model.meta.QueryStateVariableAction;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.meta.Service;
import org.cynovel.model.resource.Resource;
import org.cynovel.model.state.StateVariableValue;
import org.cynovel.model.types.ErrorCode;
import org.cynovel.model.types.SoapActionType;
import org.cynovel.model.types.TypeBase;
import org.cynovel.transport.Router;

public final class StreamServer {

	private final HttpServer server;
	private final Router router;
	/**
	 * Read from the server after it binds to port 0, so it holds the port the system actually
	 * chose.
	 */
	public final int localPort;
	/**
	 * Every handled request path must start with this prefix; any other path gets
	 * FileNotFoundException before any parsing.
	 */
	private final String contextPath;

	/**
	 * The socket is bound here, but no request is read until start() runs the listen thread; any
	 * setup failure is rethrown unchecked with the cause kept.
	 */
	public StreamServer(Router router) {
		this.router = router;
		try {
			server = new HttpServerImpl();
			localPort = server.getPort();
			contextPath = router.upnpService.namespace.decodedPath;
		} catch (Exception ex) {
			throw new RuntimeException("Could not initialize "
					+ getClass().getSimpleName() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * An IOException from close is printed and swallowed, so stop never throws it.
	 */
	public synchronized void stop() {
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		server.startListenThread();
	}

	/**
	 * Lets a handler abort with a specific UPnP status; openInput answers with that status and no
	 * body.
	 */
	private static class HttpException extends Exception {
		private static final long serialVersionUID = 1L;
		final UpnpResponse.Status status;

		HttpException(UpnpResponse.Status st) {
			this.status = st;
		}
	}

	private class HttpServerImpl extends HttpServer {

		final UpnpService upnpService;

		HttpServerImpl() throws IOException {
			// Port 0 asks the system for any free port; the real value is read back into
			// localPort.
			super(0);
			this.upnpService = router.upnpService;
		}

		/**
		 * A request that reaches the switch but gets no response message from a handler keeps the
		 * NOT_IMPLEMENTED status, e.g. a POST whose path does not end in "/action".
		 */
		@Override
		protected Input openInput(String method, String requestUriPath,
				long rangeBeg, HttpHeaders headers, InputStream postData)
				throws IOException {
			HttpResponseMessage responseMsg = null;
			if (!requestUriPath.startsWith(contextPath)
					|| !router.isEnabled()) {
				throw new FileNotFoundException();
			}
			// This check sits outside the try block, so an unknown method surfaces as an
			// IOException to HttpServer instead of a status code.
			UpnpRequest.Method m = UpnpRequest.Method.getByHttpName(method);
			if (m.equals(UpnpRequest.Method.UNKNOWN)) {
				throw new IOException("Method not supported: " + method);
			}
			int statusCode = UpnpResponse.Status.NOT_IMPLEMENTED.statusCode;
			String statusMessage = UpnpResponse.Status.NOT_IMPLEMENTED.statusMessage;
			HttpHeaders outHeaders = new HttpHeaders();
			byte[] data = null;
			try {
				URI uri = URI.create(requestUriPath);
				HttpRequestMessage msg = new HttpRequestMessage(m, uri,
						headers);
				// The whole body is read before dispatch; a missing or textual content type stores
				// it as characters, anything else as raw bytes, and an empty body leaves the
				// message without one.
				if (postData != null) {
					byte[] postBytes = Utils.readBytes(postData);
					if (postBytes.length > 0) {
						if (msg.headers.isContentTypeMissingOrText()) {
							msg.setBodyCharacters(postBytes);
						} else {
							msg.setBody(postBytes);
						}
					}
				}
				switch (m) {
				case GET:
					responseMsg = handleReceivingRetrieval(uri, msg.headers);
					break;
				case POST:
					if (requestUriPath.endsWith("/action")) {
						responseMsg = handleReceivingAction(msg, uri,
								msg.headers);
					}
					break;
				case SUBSCRIBE:
					if (requestUriPath.endsWith("/event")) {
						responseMsg = handleReceivingSubscribe(uri,
								msg.headers);
					}
					break;
				case UNSUBSCRIBE:
					if (requestUriPath.endsWith("/event")) {
						responseMsg = handleReceivingUnsubscribe(uri,
								msg.headers, msg);
					}
					break;
				case NOTIFY:
					// Example: "/ctx/svc/event/cb/extra" does not end in "/cb", so it is cut after
					// "/event/cb" to "/ctx/svc/event/cb". A NOTIFY path with no "/event/cb" at all
					// gets no handler and stays NOT_IMPLEMENTED.
					if (requestUriPath.endsWith("/cb")) {
						responseMsg = handleNotify(msg, uri, msg.headers);
					} else {
						// Event callback path followed by extra segments
						final String callbackPath = "/event/cb";
						final int callbackIndex = requestUriPath.indexOf(callbackPath);
						if (callbackIndex != -1) {
							final String trimmedPath = requestUriPath
									.substring(0, callbackIndex + callbackPath.length());
							// The callback is looked up by the trimmed path; the body and
							// headers stay those of the request.
							responseMsg = handleNotify(msg, URI.create(trimmedPath),
									msg.headers);
						}
					}
					break; 
					default: 
					break;
				}
				if (responseMsg != null) {
					UpnpResponse response = responseMsg.resp;
					statusCode = response.statusCode;
					statusMessage = response.statusMessage;
					// Each value of a multi-valued header is added on its own, so repeated headers
					// survive the copy.
					for (Map.Entry<String, List<String>> entry : responseMsg.headers
							.entrySet()) {
						for (String value : entry.getValue()) {
							outHeaders.put(entry.getKey(), value);
						}
					}
					// Builds an RFC 1123 style date in GMT with a US locale; a new formatter per
					// request means no formatter is shared between requests.
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					outHeaders.put("Date", dateFormat.format(calendar.getTime()));
					byte[] body;
					if (responseMsg.hasBody()) {
						body = responseMsg.getBodyBytes();
					} else {
						body = null;
					}
					// Only a non-empty body sets data; a missing or zero-length body leaves data
					// null, which getFileSize reports as -1.
					int len = (body != null) ? body.length : -1;
					if (len > 0) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream(
								len <= 0 ? 32 : len);
						bos.write(body);
						data = bos.toByteArray();
					}
				} 
			} catch (HttpException e) {
				statusCode = e.status.statusCode;
				statusMessage = e.status.statusMessage;
			} catch (Throwable e) {
				e.printStackTrace();
				// An interrupt, even one wrapped in another exception, makes openInput return null
				// instead of an Input; every other failure becomes a 500.
				Throwable cause = Utils.unwrapException(e);
				if (cause instanceof InterruptedException) {
					return null;
				}
				statusCode = UpnpResponse.Status.INTERNAL_SERVER_ERROR.statusCode;
				statusMessage = UpnpResponse.Status.INTERNAL_SERVER_ERROR.statusMessage;
			}
			final int code = statusCode;
			final String msg = statusMessage;
			final byte[] responseBody = data;
			// With no body, the Input is built from an empty string, and the file size is reported
			// as -1.
			return new Input(responseBody != null ? new ByteArrayInputStream(responseBody) : "") {
				@Override
				protected int getStatusCode() {
					return code;
				}

				@Override
				protected String getStatusMessage() {
					return msg;
				}

				@Override
				protected long getFileSize() {
					return responseBody == null ? -1 : responseBody.length;
				}

				@Override
				protected HttpHeaders getHeaders() {
					return outHeaders;
				}
			};
		}

		/**
		 * A missing Host header gives 412, and an unknown URI returns null, which becomes 501.
		 * Device descriptors get the default XML content type, service descriptors get no content
		 * type header, and icons use their own MIME type. A descriptor binding failure becomes
		 * 500, and each built response gets a SERVER header.
		 */
		private HttpResponseMessage handleReceivingRetrieval(URI uri,
				UpnpHeaders headers) throws HttpException {
			HttpResponseMessage response = null;
			String hostHeader = headers.getFirstHeaderString(UpnpHeader.Type.HOST);
			if (hostHeader == null) {
				throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
			}
			Resource<?> resource = upnpService.registry.getResource(uri);
			if (resource == null) {
				return response;
			}
			try {
				if (resource instanceof LocalDevice.DeviceDescriptorResource) {
					String desc = upnpService.deviceDescriptorBinderUDA10
							.generate(
									(LocalDevice) resource.model,
									upnpService.namespace);
					response = new HttpResponseMessage();
					response.headers.add(UpnpHeader.Type.CONTENT_TYPE,
							new UpnpHeader.ContentTypeHeader(
									UpnpHeader.ContentTypeHeader.DEFAULT_CONTENT_TYPE));
					response.setBody(desc);
				} else if (resource instanceof LocalDevice.ServiceDescriptorResource) {
					String desc = UDA10ServiceDescriptorBinder
							.generate((LocalService) resource.model);
					response = new HttpResponseMessage();
					response.setBody(desc);
				} else if (resource instanceof LocalDevice.IconResource) {
					Icon icon = (Icon) resource.model;
					response = new HttpResponseMessage();
					response.headers.add(UpnpHeader.Type.CONTENT_TYPE,
							new UpnpHeader.ContentTypeHeader(icon.mimeType));
					response.setBody(icon.data);
				} else {
					return response;
				}
			} catch (Utils.DescriptorBindingException e) {
				throw new HttpException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
			}
			response.headers.add(UpnpHeader.Type.SERVER, new UpnpHeader.ServerHeader());
			return response;
		}

		/**
		 * A request with a SID is a renewal and must not carry NT or CALLBACK, otherwise 400. A
		 * request without a SID is a new subscription and needs NT plus at least one callback URL,
		 * otherwise 412. A missing TIMEOUT is passed on as -1, and an unknown event URI returns
		 * null, which becomes 501.
		 */
		private HttpResponseMessage handleReceivingSubscribe(URI uri,
				UpnpHeaders headers) throws HttpException {
			HttpResponseMessage msg = null;
			LocalDevice.ServiceEventSubscriptionResource resource = upnpService.registry
					.getResource(
							LocalDevice.ServiceEventSubscriptionResource.class,
							uri);
			if (resource != null) {
				UpnpHeader.SubscriptionIdHeader subscriptionId = headers.getFirstHeader(
						UpnpHeader.Type.SID, UpnpHeader.SubscriptionIdHeader.class);
				boolean hasNotificationHeader = headers
						.getFirstHeaderString(UpnpHeader.Type.NT) != null;
				UpnpHeader.CallbackHeader cb = headers.getFirstHeader(
						UpnpHeader.Type.CALLBACK, UpnpHeader.CallbackHeader.class);
				List<URL> callbackURLs = null;
				if (cb != null)
					callbackURLs = cb.getValue();
				UpnpHeader.TimeoutHeader timeoutHeader = headers.getFirstHeader(
						UpnpHeader.Type.TIMEOUT, UpnpHeader.TimeoutHeader.class);
				int requestedDurationSeconds = -1;
				if (timeoutHeader != null) {
					requestedDurationSeconds = timeoutHeader.getValue()
							.intValue();
				}
				Service service = resource.model;
				if (subscriptionId != null) {
					if (hasNotificationHeader || (callbackURLs != null)) {
						throw new HttpException(UpnpResponse.Status.BAD_REQUEST);
					}
					msg = processSubscribeRenewal(service,
							subscriptionId.getValue(),
							requestedDurationSeconds);
				} else {
					if (!hasNotificationHeader || (callbackURLs == null)
							|| callbackURLs.isEmpty()) {
						throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
					}
					msg = processNewSubscription(service,
							requestedDurationSeconds, callbackURLs);
				}
			}
			return msg;
		}

		private HttpResponseMessage processSubscribeRenewal(Service service,
				String subscriptionId, int requestedDurationSeconds)
				throws HttpException {
			LocalGENASubscription subscription = upnpService.registry
					.getLocalSubscription(subscriptionId);
			if (subscription == null) {
				throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
			}
			// The duration is set on the subscription before the registry is asked to accept the
			// update; a rejected update gives 412.
			subscription.setSubscriptionDuration(requestedDurationSeconds);
			if (!upnpService.registry.updateLocalSubscription(subscription)) {
				throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
			}
			return new OutgoingSubscribeResponseMessage(subscription);
		}

		private HttpResponseMessage processNewSubscription(Service service,
				int requestedDurationSeconds, List<URL> callbackURLs)
				throws HttpException {
			LocalGENASubscription subscription = null;
			try {
				// The anonymous subclass pushes each later event to the subscriber on its own
				// thread, so event delivery never blocks the thread that produced it.
				subscription = new LocalGENASubscription(
						upnpService, (LocalService) service,
						requestedDurationSeconds, callbackURLs) {
					protected void failed(UpnpResponse responseStatus,
							Exception exception, String defaultMsg) {
					}
					protected void established() {
					}
					protected void eventReceived() {
						new GENASubscribeSendingEvent(HttpServerImpl.this.upnpService, this)
								.start();
					}
				};
				// The order is: register in the registry, attach to the service, send the initial
				// event, and only then build the reply. The reply therefore carries the SID that
				// the initial event also used.
				upnpService.registry.addLocalSubscription(subscription);
				subscription.registerOnService();
				new GENASubscribeSendingEvent(upnpService, subscription).start();
				return new OutgoingSubscribeResponseMessage(subscription);
			} catch (Exception ex) {
				ex.printStackTrace();
				// a subscription that failed is no subscription
				if (subscription != null)
					upnpService.registry.removeLocalSubscription(subscription);
			}
			throw new HttpException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
		}

		/**
		 * A SID together with NT or CALLBACK gives 400, and a missing or unknown SID gives 412.
		 * The subscription is ended only when the registry actually removed it, so a concurrent
		 * removal does not end it twice. On success the reply is an empty message.
		 */
		private HttpResponseMessage handleReceivingUnsubscribe(URI uri,
				UpnpHeaders headers, HttpRequestMessage request)
				throws HttpException {
			HttpResponseMessage msg = null;
			LocalDevice.ServiceEventSubscriptionResource resource = upnpService.registry
					.getResource(
							LocalDevice.ServiceEventSubscriptionResource.class,
							uri);
			if (resource == null) {
				return msg;
			}
			UpnpHeader.SubscriptionIdHeader subscriptionId = headers.getFirstHeader(
					UpnpHeader.Type.SID, UpnpHeader.SubscriptionIdHeader.class);
			boolean hasNotificationHeader = headers
					.getFirstHeaderString(UpnpHeader.Type.NT) != null;
			boolean hasCallbackHeader = headers
					.getFirstHeaderString(UpnpHeader.Type.CALLBACK) != null;
			if (((subscriptionId != null) && (hasNotificationHeader || hasCallbackHeader))) {
				throw new HttpException(UpnpResponse.Status.BAD_REQUEST);
			} else {
				LocalGENASubscription subscription = subscriptionId == null ? null
						: this.upnpService.registry
								.getLocalSubscription(subscriptionId.getValue());
				if (subscription == null) {
					throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
				}
				if (upnpService.registry.removeLocalSubscription(subscription)) {
					subscription.end();
				}
			}
			msg = new HttpResponseMessage();
			return msg;
		}

		private HttpResponseMessage handleReceivingAction(
				HttpRequestMessage msg, URI uri, UpnpHeaders headers)
				throws HttpException {
			OutgoingActionResponseMessage responseMsg = null;
			UpnpHeader.ContentTypeHeader contentTypeHeader = headers.getFirstHeader(
					UpnpHeader.Type.CONTENT_TYPE, UpnpHeader.ContentTypeHeader.class);
			// A missing CONTENT-TYPE is accepted; only a present one that is not UDA-compliant XML
			// is refused with 415.
			if (contentTypeHeader != null
					&& !contentTypeHeader.isUDACompliantXML()) {
				throw new HttpException(UpnpResponse.Status.UNSUPPORTED_MEDIA_TYPE);
			}
			LocalDevice.ServiceControlResource resource = upnpService.registry
					.getResource(LocalDevice.ServiceControlResource.class, uri);
			if (resource == null) {
				return responseMsg;
			}
			ActionArgumentValue[] inputValues = null;
			Action action = null;
			ActionInvocation invocation = null;
			try {
				LocalService service = resource.model;
				UpnpHeader.SoapActionHeader soapActionHeader = headers.getFirstHeader(
						UpnpHeader.Type.SOAPACTION, UpnpHeader.SoapActionHeader.class);
				if (soapActionHeader == null) {
					// This HttpException is not caught by the catch blocks below, so a missing
					// SOAPACTION gets a bare 500 with no SOAP fault body.
					throw new HttpException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
				}
				SoapActionType actionType = soapActionHeader.getValue();
				action = service.getAction(actionType.actionName);
				if (action == null) {
					throw new Utils.ActionException(ErrorCode.INVALID_ACTION,
							"Service doesn't implement action: "
									+ actionType.actionName);
				}
				// QueryStateVariable skips the version check; every other action must match a
				// service type version the service implements.
				if (!"QueryStateVariable".equals(actionType.actionName)) {
					TypeBase.ServiceType st = actionType.getServiceType();
					if (!service.serviceType.implementsVersion(st)) {
						throw new Utils.ActionException(ErrorCode.INVALID_ACTION,
								"Service doesn't support the requested service version");
					}
				}
				final String body = msg.getBodyString().trim();
				if (!TextUtils.isEmpty(body)) {
					inputValues = SOAPActionProcessor.readRequestBody(body,
							action);
				} else {
					throw new Utils.UnsupportedDataException("Empty XML");  
				}
				invocation = new ActionInvocation(upnpService, action) {
					@Override
					protected void success() {
						
					}

					@Override
					protected UpnpHeaders getHeaders() {
						return headers;
					}
				};
				if (inputValues != null) {
					for (ActionArgumentValue value : inputValues) {
						invocation.setInput(value);
					}
				}
				// Runs the action on the calling thread through the service's executor; any error
				// is read from getFailure() instead of being caught as an exception.
				service.getExecutor(action).execute(invocation, true);
				Utils.ActionException failure = invocation.getFailure();
				if (failure == null) {
					responseMsg = new OutgoingActionResponseMessage(action);
				} else {
					// A cancelled action returns null, so openInput falls back to NOT_IMPLEMENTED
					// instead of sending a fault.
					if (failure instanceof Utils.ActionException.ActionCancelledException) {
						return null;
					} else {
						responseMsg = new OutgoingActionResponseMessage(
								UpnpResponse.Status.INTERNAL_SERVER_ERROR, action);
					}
				}
			} catch (Utils.ActionException ex) {
				// Clearing action and building an invocation from the exception makes
				// writeResponseBody emit a SOAP fault; the response then has no action namespace.
				action = null;
				invocation = new ActionInvocation(ex) {
					@Override
					protected void success() {
					}

					@Override
					protected UpnpHeaders getHeaders() {
						return headers;
					}
				};
				responseMsg = new OutgoingActionResponseMessage(
						UpnpResponse.Status.INTERNAL_SERVER_ERROR);
			} catch (Utils.UnsupportedDataException ex) {
				// If the data error wraps an ActionException, that exception and its error code
				// are reused; otherwise a new one is built from the message.
				Throwable cause = Utils.unwrapException(ex);
				Utils.ActionException actionException = (cause instanceof Utils.ActionException) ? ((Utils.ActionException) cause)
						: new Utils.ActionException(ex.getMessage());
				action = null;
				invocation = new ActionInvocation(actionException) {
					@Override
					protected void success() {
					}

					@Override
					protected UpnpHeaders getHeaders() {
						return headers;
					}
				};
				responseMsg = new OutgoingActionResponseMessage(
						UpnpResponse.Status.INTERNAL_SERVER_ERROR);
			}
			try {
				SOAPActionProcessor.writeResponseBody(responseMsg,
						responseMsg.actionNamespace, invocation, action);
			} catch (Utils.UnsupportedDataException ex) {
				throw new HttpException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
			}
			return responseMsg;
		}

		/**
		 * Checks run in this order: unknown callback URI gives 404, a missing SID gives 412, a
		 * missing NT or an NTS other than "upnp:propchange" gives 400, and a missing SEQ gives
		 * 412. Only then is the body parsed.
		 */
		private HttpResponseMessage handleNotify(HttpRequestMessage msg,
				URI uri, UpnpHeaders headers) throws HttpException {
			HttpResponseMessage responseMessage = null;
			RemoteDevice.ServiceEventCallbackResource resource = upnpService.registry
					.getResource(
							RemoteDevice.ServiceEventCallbackResource.class, uri);
			if (resource == null) {
				throw new HttpException(UpnpResponse.Status.NOT_FOUND);
			}
			UpnpHeader.SubscriptionIdHeader sidHeader = headers.getFirstHeader(
					UpnpHeader.Type.SID, UpnpHeader.SubscriptionIdHeader.class);
			if (sidHeader == null) {
				throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
			}
			final String sid = sidHeader.getValue();
			UpnpHeader.NTEventHeader ntHeader = headers.getFirstHeader(UpnpHeader.Type.NT,
					UpnpHeader.NTEventHeader.class);
			UpnpHeader.NTSHeader ntsHeader = headers.getFirstHeader(UpnpHeader.Type.NTS,
					UpnpHeader.NTSHeader.class);
			if (ntHeader == null || ntHeader.getValue() == null || ntsHeader == null || !ntsHeader.getValue().equals("upnp:propchange")) {
				throw new HttpException(UpnpResponse.Status.BAD_REQUEST);
			}
			UpnpHeader.EventSequenceHeader seqHeader = headers.getFirstHeader(
					UpnpHeader.Type.SEQ, UpnpHeader.EventSequenceHeader.class);
			if (seqHeader == null) {
				throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
			}
			int seq = seqHeader.getValue().intValue();
			List<StateVariableValue> stateVariableValues;
			try {
				stateVariableValues = upnpService.genaEventProcessor
						.readBody(resource.model, msg);
			} catch (Utils.UnsupportedDataException ex) {
				RemoteGENASubscription subscription = upnpService.registry
						.getRemoteSubscription(sid);
				if (subscription != null) {
					subscription.invalidMessage(ex);
				}
				throw new HttpException(UpnpResponse.Status.INTERNAL_SERVER_ERROR);
			}
			// The subscription is looked up only after the body parsed; if none is found, the
			// parsed values are dropped and the reply is 412.
			RemoteGENASubscription subscription = upnpService.registry
					.getWaitRemoteSubscription(sid);
			if (subscription == null) {
				throw new HttpException(UpnpResponse.Status.PRECONDITION_FAILED);
			}
			subscription.receive(seq, stateVariableValues);
			responseMessage = new HttpResponseMessage();
			responseMessage.headers.add(UpnpHeader.Type.CONTENT_TYPE,
					new UpnpHeader.ContentTypeHeader());
			return responseMessage;
		}
	}

	/**
	 * All headers and the body are fixed in the constructor on the caller's thread. SEQ takes the
	 * current sequence before incrementSequence runs, so events built one after another carry the
	 * sequence values in the order they were constructed. run then sends the same message to each
	 * callback URL in list order.
	 */
	private static class GENASubscribeSendingEvent extends Thread {
		final UpnpService upnpService;
		final List<URL> urls;
		final UpnpHeaders headers;
		final String body;

		GENASubscribeSendingEvent(UpnpService upnpService,
				LocalGENASubscription subscription) {
			super("GENASubscribeSendingEvent");
			this.upnpService = upnpService;
			urls = subscription.callbackURLs;
			headers = new UpnpHeaders(true);
			headers.add(UpnpHeader.Type.CONTENT_TYPE,
					new UpnpHeader.ContentTypeHeader());
			headers.add(UpnpHeader.Type.NT, new UpnpHeader.NTEventHeader());
			headers.add(UpnpHeader.Type.NTS, new UpnpHeader.NTSHeader("upnp:propchange"));
			headers.add(UpnpHeader.Type.SID, new UpnpHeader.SubscriptionIdHeader(
					subscription.getSubscriptionId()));
			headers.add(UpnpHeader.Type.SEQ, new UpnpHeader.EventSequenceHeader(
					subscription.getCurrentSequence()));
			body = GENAEventProcessor
					.writeBody(subscription.currentValues.values());
			// The increment happens here rather than in run, so the order of sequence numbers does
			// not depend on when the threads are scheduled.
			subscription.incrementSequence();
		}
		@Override
		public void run() {
			for (URL url : urls) {
				HttpRequestMessage msg = new HttpRequestMessage(UpnpRequest.Method.NOTIFY,
						url, headers);
				msg.setBody(body);
				upnpService.sendHttpRequest(msg);
			}
		}
	}

	private static class OutgoingSubscribeResponseMessage extends
			HttpResponseMessage {
		/**
		 * TIMEOUT comes from getActualDurationSeconds rather than the requested value; the same
		 * message serves new subscriptions and renewals.
		 */
		OutgoingSubscribeResponseMessage(LocalGENASubscription subscription) {
			headers.add(UpnpHeader.Type.SERVER, new UpnpHeader.ServerHeader());
			headers.add(UpnpHeader.Type.SID, new UpnpHeader.SubscriptionIdHeader(
					subscription.getSubscriptionId()));
			headers.add(UpnpHeader.Type.TIMEOUT,
					new UpnpHeader.TimeoutHeader(subscription
							.getActualDurationSeconds()));
		}
	}

	private static class OutgoingActionResponseMessage extends
			HttpResponseMessage {
		final String actionNamespace;

		OutgoingActionResponseMessage(Action action) {
			this(UpnpResponse.Status.OK, action);
		}

		OutgoingActionResponseMessage(UpnpResponse.Status status) {
			this(status, null);
		}

		/**
		 * QueryStateVariableAction uses the UPnP control namespace, and every other action uses
		 * its service type string. A null action, as in the fault paths, leaves the namespace
		 * null. Each action response gets a UTF-8 XML content type plus SERVER and EXT headers.
		 */
		OutgoingActionResponseMessage(UpnpResponse.Status status, Action action) {
			super(new UpnpResponse(status));
			if (action != null) {
				this.actionNamespace = (action instanceof QueryStateVariableAction) ? "urn:schemas-upnp-org:control-1-0"
						: action.getService().serviceType.toString();
			} else {
				actionNamespace = null;
			}
			headers.add(UpnpHeader.Type.CONTENT_TYPE,
					new UpnpHeader.ContentTypeHeader(
							UpnpHeader.ContentTypeHeader.DEFAULT_CONTENT_TYPE_UTF8));
			headers.add(UpnpHeader.Type.SERVER, new UpnpHeader.ServerHeader());
			headers.add(UpnpHeader.Type.EXT, new UpnpHeader.EXTHeader());
		}
	}
}
