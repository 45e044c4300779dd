/*
 * Command-line client that parses flags into a URL, method, body and authorization mode, then
 * sends one REST request and prints the JSON reply pretty-printed. A bare path is qualified to
 * localhost port 8100. The flags choose which RestOperation factory builds the request. main hands
 * the operation to DeviceTrustRestRequestSender and blocks on the completion object's monitor
 * until a callback notifies it. The process then exits 1 if the failure callback ran, 0 otherwise.
 */
package com.f5.rest.common;

import com.f5.rest.workers.device.DeviceTrustRestRequestSender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;

import javax.xml.bind.DatatypeConverter;

/**
 * Command line tool for sending REST requests, with optional signing,
 * authorization and body arguments.
 */
public class RestCurl {

    /**
     * main function for command line curl
     */
    public static void main(String argv[]) throws Exception {
        String url = null;
        boolean isSigned = false;
        boolean useHttpSigningEndpoint = false;
        boolean isIdentified = false;
        String groupName = null;
        boolean isDeviceTrust = false;
        String authHeader = null;
        String data = null;
        RestOperation.RestMethod method = null;
        String coordinationId = null;
        boolean doUsage = false;

        // Flags that take a value advance idx past it, so a trailing -g, -u, -d, -X or -c with no
        // value throws ArrayIndexOutOfBoundsException.
        for(int idx = 0; idx < argv.length; ++idx){
            if (argv[idx].equals("-s")) {
                isSigned = true;
            } else if (argv[idx].equals("-h")) {
                useHttpSigningEndpoint = true;
            } else if (argv[idx].equals("-i")) {
                isIdentified = true;
            } else if (argv[idx].equals("-g")) {
                ++idx;
                groupName = argv[idx];
            } else if (argv[idx].equals("--dtca")) {
                isDeviceTrust = true;
            } else if (argv[idx].equals("-u")) {
                ++idx;
                // The whole "username:password" argument is base64-encoded from its
                // default-charset bytes and later passed to setBasicAuthorization.
                authHeader = DatatypeConverter.printBase64Binary(argv[idx].getBytes());
            } else if (argv[idx].equals("-d")) {
                ++idx;
                data = argv[idx];
            } else if (argv[idx].equals("-X")) {
                ++idx;
                try {
                    // valueOf is case-sensitive, so "-X get" is reported as unknown and exits with
                    // status 1.
                    method = RestOperation.RestMethod.valueOf(argv[idx]);
                } catch (IllegalArgumentException e) {
                    msg("Unknown REST method: " + argv[idx]);
                    System.exit(1);
                }
            } else if (argv[idx].equals("-c")) {
                ++idx;
                coordinationId = argv[idx];
            } else if (argv[idx].startsWith("-")) {
                // An unrecognized dash option marks usage but parsing goes on; only a second
                // positional argument stops the loop.
                doUsage = true;
            } else {
                if(url == null) {
                    url = argv[idx];
                } else {
                    doUsage = true;
                    break;
                }
            }
        }

        // The HTTPD signing endpoint cannot be combined with any other signing or authorization
        // mode, so each clash prints an error and forces the usage text.
        if (useHttpSigningEndpoint && isIdentified) {
            msg("ERROR: -h and -i are mutually exclusive");
            doUsage = true;
        }
        if (useHttpSigningEndpoint && isSigned) {
            msg("ERROR: -h and -s are mutually exclusive");
            doUsage = true;
        }
        if (useHttpSigningEndpoint && groupName != null) {
            msg("ERROR: -h and -g are mutually exclusive");
            doUsage = true;
        }
        if (useHttpSigningEndpoint && isDeviceTrust) {
            msg("ERROR: -h and --dtca are mutually exclusive");
            doUsage = true;
        }
        
        if (doUsage || url == null) {
            msg("Usage: restcurl [-s] [-u username:password | -i] [-X method] <url> [-d body]");
            msg("");
            msg("-s Send https request out through HTTP/SSL for https signing. This does not add");
            msg("   authorization to the request, so use this option with the -u option.");
            msg("-h Send https request out through the HTTPD signing endpoint. This does not add");
            msg("   authorization to the request, so use this option with the -u option.");
            msg("-u Add username and password authorization to request.");
            msg("   For example: restcurl -u username:password https://www.server.example/");
            msg("-i Add identified device authorization to request.");
            msg("   Send https request to previously identified BIG-IQ or BIG-IP.");
            msg("-g <groupName> Add device-group authorization to request.");
            msg("   Send https request to previously discovered BIG-IQ or BIG-IP.");
            msg("--dtca Add peer BIG-IP authorization to request.");
            msg("   Send https request to BIG-IP (tmos) Device Trust peer.");
            msg("-d <body>. Send a POST instead of a GET. For example:");
            msg("   restcurl /shared/echo -d '{\"content\":\"Hello, world!\"}'");
            msg("-X <method>. Send the specified method instead of the default.");
            msg("   Valid methods are GET, POST, PUT, DELETE, PATCH.");
            msg("-c <id>. Include coordinationId in http headers.");
            msg("");
            msg("If the specified url is just a path, then http://localhost:8100/ is used.");
            // An exit code of -1 is reported by the shell as 255 on POSIX systems.
            System.exit(-1);
        }

        URI uri = new URI(url);
        // A URL with neither scheme nor host is treated as a local path; for example
        // "/shared/echo?a=1" becomes a localhost:8100 URI, and buildUriWithQuery is used only when
        // the raw query is non-empty.
        if (uri.getScheme() == null && uri.getHost() == null)
        {
            URI qualified = RestHelper.buildUri("http", "localhost", 8100, new String[]{uri.getPath()});
            if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty()) {
                uri = RestHelper.buildUriWithQuery(qualified, uri);
            } else {
                uri = qualified;
            }
        }

        // Initialize the WellKnownPorts class with the local port.
        WellKnownPorts.configure(8100);
        
        RestOperation operation;
        // Precedence is -i, then -g, then -s or --dtca, then -h; by this point -h cannot occur
        // together with any of the others.
        if (isIdentified) {
            // identified request
            operation = RestOperation.createIdentified();
        } else if (groupName != null) {
            operation = RestOperation.createIdentified(groupName);
        } else if (isSigned || isDeviceTrust) {
            // signed request
            operation = RestOperation.createSigned();
        } else {
            if (useHttpSigningEndpoint) {
                // signed endpoint request
                operation = RestOperation.createSigned(RestOperation.SigningEndpoint.HTTPD);
            } else {
                // plain request
                operation = RestOperation.create();
            }
        }

        if (method == null) {
            // An explicit -X always wins, so "-X PUT -d body" sends a PUT with that body, while -d
            // alone implies POST and no flags imply GET.
            method = data == null ? RestOperation.RestMethod.GET : RestOperation.RestMethod.POST;
        }
        operation.setMethod(method);
        if (data != null) {
            operation.setBody(data);
        }
        if (coordinationId != null) {
            operation.setCoordinationId(coordinationId);
        }
        operation.setUri(uri);
        operation.setBasicAuthorization(authHeader);

        // wait for operation completion callback
        final boolean[] isFailed = new boolean[1];
        RestRequestCompletion completion = new RestRequestCompletion()
        {
            @Override
            public void completed(RestOperation request)
            {
                String body = request.getBodyAsString();
                try {
                    // A reply that is not JSON makes the parse throw, and the raw body is printed
                    // unchanged.
                    JsonElement element = new JsonParser().parse(body);
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    body = gson.toJson(element);
                } catch (Exception ex) {}
                System.out.println(body);
                synchronized (this)
                {
                    // notify needs the completion object's monitor, which is the object main waits
                    // on.
                    notify();
                }
            }

            @Override
            public void failed(Exception exception, RestOperation request)
            {
                printFailure(exception, request);
                isFailed[0] = true;
                synchronized (this)
                {
                    notify();
                }
            }
        };
        operation.setCompletion(completion);

        // Send the request and then wait for completion.
        synchronized (completion) {
            // Sending while holding the monitor means the callback cannot notify before wait
            // starts, since it blocks on that same monitor until wait releases it.
            DeviceTrustRestRequestSender.sendRequest(operation, isDeviceTrust);
            completion.wait();
        }
        // A failed request exits non-zero.
        System.exit(isFailed[0] ? 1 : 0);
    }

    private static void printFailure(Exception exception, RestOperation request)
    {
        try {
            // A failure body that parses as JSON is pretty-printed; otherwise only the exception's
            // string form is printed.
            JsonElement element = new JsonParser().parse(request.getBodyAsString());
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            System.out.println(gson.toJson(element));
        } catch (Exception e) {
            System.out.println("exception: " + exception);
        }
    }

    private static void msg(String str) {
        System.out.println(str);
    }
}
