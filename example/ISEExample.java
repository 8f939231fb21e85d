import com.evrilix.ise.client.ISEClient;
import com.evrilix.ise.client.ISENativeClient;

/**
 * Calls echo through ISENativeClient, then sends a small XML document through ISEClient.
 * Usage: java -cp target/classes example/ISEExample.java host:port accessCode
 */
public class ISEExample {

	public static void main(String[] args) throws Exception {
		ISENativeClient client = new ISENativeClient(args[0], args[1]);
		client.setFamily("demo");
		client.setName("echo");
		client.setVersion("1.0");
		client.putParam("greeting", "hello");
		client.putParam("count", 3);
		client.putParam("scores", new short[] {10, 20, 30});
		client.putParam("matrix", new long[][] {{1, 2}, {3, 4}});
		client.putParam("tags", new String[] {"a", "b"});
		client.submit();
		client.receive();
		client.printFunction(System.out);
		System.out.println(client.getJSON());

		ISEClient xmlClient = new ISEClient(args[0], args[1]);
		xmlClient.submit("<request><hello>world</hello></request>");
		System.out.println(xmlClient.receive());
	}
}
