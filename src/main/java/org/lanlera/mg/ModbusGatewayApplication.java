package org.lanlera.mg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The type Application.
 */
@SpringBootApplication
public class ModbusGatewayApplication {

    /**
     * The entry point of application.
     *
     * @param args the input arguments
     */
    public static void main(String[] args) {
        // Boots Spring; component scanning starts at this package, so org.lanlera.mg.api.RelayApi is
        // registered as a controller.
        SpringApplication.run(ModbusGatewayApplication.class, args);
    }



}
