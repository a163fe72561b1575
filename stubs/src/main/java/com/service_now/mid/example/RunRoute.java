/* Stand-in for the agent program that loads the probe: does the agent's part and no more. */
package com.service_now.mid.example;

import com.draritra.cmp.mid.probe.APIProxyProbe;
import com.glide.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a route as the agent does: RunRoute route.xml data.json routeId [credentialId [endpointUrl]].
 * Prints every record the probe sends back, with its parameters and its decoded payload.
 */
public class RunRoute {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RunRoute route.xml data.json routeId [credentialId [endpointUrl]]");
            System.exit(2);
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", "APIProxyProbe");
        parameters.put("dynamic_route_id", args[2]);
        parameters.put("dynamic_route", StringUtil.base64Encode(Files.readAllBytes(Paths.get(args[0]))));
        parameters.put("dynamic_route_data", StringUtil.base64Encode(Files.readAllBytes(Paths.get(args[1]))));
        if (args.length > 3 && !args[3].isEmpty()) {
            parameters.put("credential_id", args[3]);
        }
        if (args.length > 4) {
            parameters.put("endpoint_url", args[4]);
        }
        int n = 0;
        for (Map<String, String> record : new APIProxyProbe(parameters).run()) {
            System.out.println("--- record " + ++n);
            for (Map.Entry<String, String> parameter : record.entrySet()) {
                if (!parameter.getKey().startsWith("dynamic_route") && !parameter.getKey().equals("output")) {
                    System.out.println(parameter.getKey() + " = " + parameter.getValue());
                }
            }
            if (record.get("error_detail") != null) {
                System.out.println("error_detail (decoded):\n" + StringUtil.base64Decode(record.get("error_detail")));
            }
            System.out.println("payload:\n" + new String(StringUtil.base64DecodeAsBytes(record.get("output")), StandardCharsets.UTF_8));
        }
        System.exit(0);
    }
}
