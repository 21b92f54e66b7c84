import com.esri.wms.client.Map;
import com.esri.wms.client.ServerConnection;
import com.esri.wms.client.SpatialReference;

/**
 * Prints what a WMS server offers and the GetMap URL of its map. Started from
 * the built classes:
 * java -cp target/classes example/ServerInfo.java URL SRS MINX MINY MAXX MAXY WIDTH HEIGHT
 */
public class ServerInfo {
	public static void main(String[] args) throws Exception {
		ServerConnection server = new ServerConnection(args[0]);
		System.out.println("Title: " + server.getServerTitle());
		System.out.println("Abstract: " + server.getServerAbstract());
		System.out.println("Version: " + server.getServerVersion());
		System.out.println("Map formats: " + server.getMapFormats());
		System.out.println("Exception formats: " + server.getExceptionFormats());
		Map map = server.getCapabilities();
		System.out.println("Layers: " + map.getLayers());
		map.setSpatialReference(new SpatialReference(args[1]));
		map.setExtent(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]),
				Double.parseDouble(args[5]));
		map.setSize(Integer.parseInt(args[6]), Integer.parseInt(args[7]));
		System.out.println(server.buildMapUrl(map, server.getMapFormats().get(0)));
	}
}
