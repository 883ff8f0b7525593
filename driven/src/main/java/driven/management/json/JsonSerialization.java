package driven.management.json;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;

import driven.DrivenException;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Isolates json usages commonly used in the protocol serialization.
 */
public class JsonSerialization {

  private static final Logger LOG = LoggerFactory
      .getLogger(JsonSerialization.class);

  /**
   * The provider must be set before getMapper runs, since building the serializers hands it to
   * them.
   */
  public JsonSerialization(ProtocolConfigProvider protocolConfigProvider) {
    this.protocolConfigProvider = protocolConfigProvider;
    writer = getMapper().writer();
  }

  public JsonSerialization(boolean prettyPrint) {
    this(new ProtocolConfigProvider(), prettyPrint);
  }

  /**
   * Pretty printing changes only the writer; reading is unaffected.
   */
  public JsonSerialization(ProtocolConfigProvider protocolConfigProvider, boolean prettyPrint) {
    this(protocolConfigProvider);
    if (prettyPrint) {
      writer = writer.withDefaultPrettyPrinter();
    }
  }

  /**
   * 
   * @return cached object mapper
   */
  public ObjectMapper getMapper() {
    // Built once per instance, on first use.
    if (mapper == null) {
      mapper = getCascadingMapper();
    }
    return mapper;
  }

  /**
   * 
   * @return cached serializers
   */
  public SimpleSerializers getSerializers() {
    // Built by its own call, apart from the instance registered in the mapper.
    if (serializers == null) {
      serializers = getCascadingSerializers();
    }
    return serializers;
  }

  /**
   * get the document type for the object from its serializer; if the serializer found is not a
   * CascadingSerializer, an IllegalStateException is thrown.
   * 
   * @param obj
   * @return the document type reported by the serializer, may be null
   */
  public String getDocumentType(Object obj) {
    // find the obj type
    JavaType type = getMapper().getTypeFactory().constructSimpleType(obj.getClass(),
        new JavaType[obj.getClass().getTypeParameters().length]);

    // check if serializable
    JsonSerializer<?> serializer = getSerializers().findSerializer(null, type, null);
    // Only a CascadingSerializer reports a document type; any other serializer, null included,
    // ends in the exception below.
    if (serializer instanceof CascadingSerializer) {
      // ok, now check if a doc type
      CascadingSerializer<?> cs = (CascadingSerializer<?>)serializer;
      return cs.getDocumentType();
    } 
    
    // not serializable
    throw new IllegalStateException("no serializer found for: "+ obj.getClass().getName() + " : "+ serializer);
  }

  /**
   * Read map json object from path
   * 
   * @param path
   * @return the map
   */
  public Map<String, Object> read(File path) {
    try {
      // LinkedHashMap keeps the keys in document order.
      return (Map<String, Object>) getMapper().readValue(path, LinkedHashMap.class);
    } catch (IOException e) {
      throw new DrivenException("could not read stats from '" + path 
          + "': " + e.toString(), e);
    }
  }

  /**
   * Read map json object from string
   * 
   * @param value
   * @return the map
   */
  public Map<String, Object> read(String value) {
    try {
      return (Map<String, Object>) getMapper().readValue(value, LinkedHashMap.class);
    } catch (IOException e) {
      throw new DrivenException("could not read stats from '" + value
          + "': " + e.toString(), e);
    }
  }

  /**
   * write object as json to out
   * 
   * @param obj
   * @param out
   */
  public void write(Object obj, OutputStream out) {
    try {
      writer.writeValue(out, obj);
    } catch (IOException e) {
      throw new DrivenException("could not write '" + obj.getClass().getName()
          + "': " + e.toString(), e);
    }
  }

  /**
   * write object as json to file
   * 
   * @param obj
   * @param path
   */
  public void write(Object obj, File path) {
    try {
      File parent = path.getParentFile();
      if (parent != null) {
        // The result is not checked; a directory that could not be made shows up as an IOException
        // from the write below.
        parent.mkdirs();
      }
      writer.writeValue(path, obj);
    } catch (IOException e) {
      throw new DrivenException("could not write '" + obj.getClass().getName()
          + "' to '" + path + "': " + e.toString(), e);
    }
  }

  /**
   * write object as json to string
   * 
   * @param obj
   */
  public String write(Object obj) {
    try {
      return writer.writeValueAsString(obj);
    } catch (IOException e) {
      throw new DrivenException("could not write '" + obj.getClass().getName()
          + "': " + e.getMessage(), e);
    }
  }

  private ObjectMapper getCascadingMapper() {
    SimpleModule module = new SimpleModule("CascadingModule", new Version(1, 0, 0, null));
    module.setSerializers(getCascadingSerializers());
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(module);
    return mapper;
  }

  private SimpleSerializers getCascadingSerializers() {
    // The cascading2 module is tried first, then cascading3; the first that loads wins.
    Object serializers = newInstance("driven.management.cascading2.json.Cascading2Serializers");
    if (serializers == null) {
      serializers = newInstance("driven.management.cascading3.json.Cascading3Serializers");
    }
    if (serializers == null) {
      throw new IllegalStateException("could not load a cascading serializer module");
    }
    // Only a CascadingSerializers gets the provider; the result must still be a SimpleSerializers.
    if (serializers instanceof CascadingSerializers) {
      ((CascadingSerializers)serializers).setProtocolConfigProvider(protocolConfigProvider);
    }
    return (SimpleSerializers)serializers;
  }

  /**
   * Loads through this class's loader and turns load failures into null so the caller can try the
   * next name; a missing class is logged only at debug level.
   */
  private <T> T newInstance(String className) {
    try {
      LOG.debug("loading {}", className);
      Class<?> klass = getClass().getClassLoader().loadClass(className);
      return (T)klass.newInstance();
    } catch (ClassNotFoundException e) {
      LOG.debug("unable to load {}", className);
    } catch (InstantiationException e) {
      LOG.warn("failed to create {}", className, e);
    } catch (IllegalAccessException e) {
      LOG.warn("failed to create {}", className, e);
    }
    return null;
  }

  ObjectMapper mapper;
  ObjectWriter writer;
  private SimpleSerializers serializers;
  private ProtocolConfigProvider protocolConfigProvider;

}
