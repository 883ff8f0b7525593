/*
 * Collects Jackson serializers and remembers each added one that implements ProtocolConfigurable.
 * A provider set later is pushed into all of them, and a serializer added later gets the current
 * provider. With the no-argument constructor the provider stays null until it is set, so
 * serializers added before then are handed null.
 */
package driven.management.json;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.module.SimpleSerializers;

import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolConfigurable;
import driven.management.util.ReflectUtil;

import java.util.LinkedList;
import java.util.List;

public abstract class CascadingSerializers extends SimpleSerializers {

  public CascadingSerializers() {

  }

  public CascadingSerializers(ProtocolConfigProvider protocolConfigProvider) {
    this.protocolConfigProvider = protocolConfigProvider;
  }

  public void setProtocolConfigProvider(ProtocolConfigProvider protocolConfigProvider) {
    this.protocolConfigProvider = protocolConfigProvider;
    for (ProtocolConfigurable configurable : configurables) {
      configurable.setProtocolConfigProvider(protocolConfigProvider);
    }
  }

  /**
   * Creates the class by name through this class's loader; a null result registers nothing, and an
   * object that is not a JsonSerializer fails the cast.
   */
  protected void addSerializer(String className) { 
    Object serializer = ReflectUtil.newInstance(getClass().getClassLoader(), className);
    if (serializer != null) {
      addSerializer((JsonSerializer<?>)serializer);
    }
  }

  @Override
  public void addSerializer(JsonSerializer<?> ser) {
    if (ser instanceof ProtocolConfigurable) {
      configurables.add((ProtocolConfigurable)ser);
      ((ProtocolConfigurable)ser).setProtocolConfigProvider(protocolConfigProvider);
    }
    super.addSerializer(ser);
  }

  List<ProtocolConfigurable> configurables = new LinkedList<ProtocolConfigurable>();
  private ProtocolConfigProvider protocolConfigProvider;

}
