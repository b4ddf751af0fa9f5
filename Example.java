/*
 * Creates a ConfigLoader, calls load on it, then prints whatever getConfig returns.
 */
import es.zensavia.transport.util.ConfigLoader;

public class Example {
    public static void main(String[] args) {
        ConfigLoader loader = new ConfigLoader();
        loader.load();
        System.out.println(loader.getConfig());
    }
}
