// Stand-in for the Cascading 3 serializer module of the Driven plugin, which the server lacks:
// JsonSerialization loads a serializer module by this name and throws without one, so D3GraphFactory
// (graph export) could not be created. The server has no Cascading classes, so it registers no serializer.
package driven.management.cascading3.json;

import driven.management.json.CascadingSerializers;

public class Cascading3Serializers extends CascadingSerializers {
}
