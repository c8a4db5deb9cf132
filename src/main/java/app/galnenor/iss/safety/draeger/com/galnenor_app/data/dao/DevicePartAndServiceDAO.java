package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;

import java.util.List;

/**
 * Access to the part and service definitions of a device.
 */
public interface DevicePartAndServiceDAO {

    /**
     * Finds a part and service definition by its key.
     * @param key Key of the definition.
     * @return Part and service definition or nothing.
     */
    DevicePartAndService findByKey(String key);

    /**
     * Finds all part and service definitions for an assembly definition.
     * @param prufanlass Assembly definition.
     * @return Part and service definitions.
     */
    List<DevicePartAndService> findByPrufanlass(int prufanlass);

    /**
     * Finds all part and service definitions for a device definition.
     * @param device Device definition.
     * @return Part and service definitions.
     */
    List<DevicePartAndService> findAllDevicePartAndServiceDefinitions(Device device);
}
