/*
 * Exposes one REST path, /api/relay/{name}, which reads a value by name with GET and writes one
 * with POST, passing both to the injected ModbusService.
 */
package org.lanlera.mg.api;

import org.lanlera.mg.service.ModbusService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RelayApi {

    @Autowired
    ModbusService service;

    @GetMapping("/api/relay/{name}")
    Integer read(
                 @PathVariable("name") String name
    ) throws Exception {
        return service.read(name);
    }

    @PostMapping("/api/relay/{name}")
    Integer write(
                 @PathVariable("name") String name,
                 @RequestParam("value") Integer value
    ) throws Exception {
        service.write(name, value);
        // Returns the value the caller sent, not one read back from the device; if service.write
        // throws, the exception propagates and no value is returned.
        return value;
    }

}
