import com.zalririx.all.messaging.api.ESBClient;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ESBClientImpl;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.PayloadIdentifier;

/**
 * A short example of the ESB client. A responder serves the requests that reach the IN destination,
 * answering each with the request's payload wrapped in a reply element; a requester sends each
 * command-line argument (an XML payload) as a request and prints the reply. Both clients read
 * esbclient.properties from the classpath.
 */
public class ESBClientExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: ESBClientExample <xml payload> [<xml payload> ...]");
			return;
		}
		PayloadIdentifier payloadId = new PayloadIdentifier("DEFAULT", "Requested", "Example", "1");
		ESBClient responder = new ESBClientImpl();
		ESBClient requester = new ESBClientImpl();
		try {
			responder.startMessageConsumer(request -> {
				try {
					responder.respond(request,
							responder.createMessage(payloadId, "<reply>" + request.getPayload() + "</reply>"));
					return true;
				} catch (ESBClientException e) {
					e.printStackTrace();
					return false;
				}
			});
			for (String payload : args) {
				ESBMessage reply = requester.sendAwaitResponse(requester.createMessage(payloadId, payload), 10000);
				System.out.println("reply to " + reply.getCorrelationId() + ": " + reply.getPayload());
			}
		} finally {
			responder.stopMessageConsumer();
			responder.terminate();
			requester.terminate();
		}
	}
}
