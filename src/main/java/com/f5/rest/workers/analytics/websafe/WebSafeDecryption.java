package com.f5.rest.workers.analytics.websafe;

import com.f5.rest.common.RestHelper;
import com.f5.rest.common.RestLogger;
import com.f5.rest.common.WellKnownPorts;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

public class WebSafeDecryption {

    private static final String QUERY_PROPERTY = "query";
    private static final String TMR_CONSTANT="";
    private static final String MIN_CONSTANT="min";
    private static final String MD5="";
    private static final String HTML_CONSTANT="";
    private static final String WEBSAFE_CONSTANT="websafe";
    private static final String TEXT_FILE_EXTENSION_CONSTANT = ".txt";
    private static final String UNDERSCORE = "_";
    private static final String HYPHEN = "-";
    private static final String AMPERSAND_CONSTANT = "&";
    private static final String EQUAL_CONSTANT = "=";
    private static final String FPM_ALERT_DETAILS = "fpm_alert_details";
    private static final String CONTENT = "content";

    public static JsonObject decryptionFunction(JsonObject object, String tmrEncryptedValue, RestLogger logger) {
        Map<String, String> individualParts = parseString(tmrEncryptedValue);
        Map<String, String> tmrArray = get_params_from_tmr(individualParts.get(TMR_CONSTANT), logger);
        //converts the alert name to camel case
        if(null == tmrArray || tmrArray.isEmpty()){
            return null;
        }
        if(tmrArray!=null){
            object.addProperty(QUERY_PROPERTY, tmrArray.toString());
            String propertyName=null;
            for (Map.Entry<String, String> entry : tmrArray.entrySet()) {
                propertyName = convertToJsonPropertyName(entry.getKey(),logger);
                logger.infoFmt("The key value pair is %s:%s", entry.getKey(), entry.getValue());
                object.addProperty(propertyName, entry.getValue());
            }
        }

        Map<String, String> min = null;
        if (individualParts.containsKey(MIN_CONSTANT)) {
            String minval = individualParts.get(MIN_CONSTANT);
            min = get_base64_and_md5(minval, logger);
            for (Map.Entry<String, String> entry : min.entrySet()) {
                if (entry.getKey().equals(MD5)) {
                    logger.infoFmt("The key value pair is %s:%s",entry.getKey(),entry.getValue());
                    object.addProperty(MIN_CONSTANT, entry.getValue());
                }
            }
        }

        UUID eventUuid = UUID.randomUUID();

        if (individualParts.containsKey(HTML_CONSTANT)) {
            File directory = null;
            String filepath = null;
            directory = new File(WellKnownPorts.getRootDirectory() + RestHelper.buildUriPath(WEBSAFE_CONSTANT));
            boolean directoryCreated = directory.mkdir();
            if (directoryCreated || directory.isDirectory()) {
                filepath = RestHelper.buildUriPath(directory.getPath(), eventUuid.toString() + TEXT_FILE_EXTENSION_CONSTANT);
            }
            if (filepath != null && !filepath.isEmpty()) {
                try {
                    FileWriter fileWriter = new FileWriter(filepath);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write(individualParts.get(HTML_CONSTANT));
                    bufferedWriter.close();
                } catch (IOException e) {
                    logger.warningFmt("There was a write issue to the file - %s",RestHelper.throwableStackToString(e));
                }
            }
        }

        object.addProperty("uuid", eventUuid.toString());
        logger.infoFmt("uuid is %s", eventUuid);
        object.addProperty("fpmScore", 0);
        object.addProperty("alertStatus", "New");

        return object;
    }

    private static String convertToJsonPropertyName(String propertyName,RestLogger logger) {
        String convert=null;
        if (propertyName.contains(UNDERSCORE)){
            convert = convertToJsonPropertyNameByDelimiter(propertyName, convert,
                    UNDERSCORE,logger);
            return convert;
        }else if(propertyName.contains(HYPHEN)){
            convert = convertToJsonPropertyNameByDelimiter(propertyName, convert,
                    HYPHEN,logger);
            return convert;
        }else{
            convert = propertyName.toLowerCase();
        }
        return convert;
    }

    private static String convertToJsonPropertyNameByDelimiter(String propertyName, String nameToConvert,
                                                               String delimiter,RestLogger logger) {
        String[] strip = propertyName.split(delimiter);
        char toUpperCase = '\u0000';
        StringBuilder partName=new StringBuilder();
        for (int i = 1; i < strip.length; i++) {
            if (strip[i].isEmpty()) {
                continue;
            }
            toUpperCase = Character.toUpperCase(strip[i].charAt(0));
            partName.append(toUpperCase).append(strip[i].substring(1));
        }
        nameToConvert = strip[0].toLowerCase() + partName;
        return nameToConvert;
    }

    private static Map<String, String> parseString(String params) {
        Map<String, String> parse = new HashMap<String, String>();
        String[] pairs = params.split(AMPERSAND_CONSTANT);
        String[] keyval;
        for (String pair : pairs) {
            keyval = pair.split(EQUAL_CONSTANT);
            if (keyval.length == 0) {
                continue;
            }
            parse.put(keyval[0], keyval.length > 1 ? keyval[1] : "");
        }
        return parse;
    }

    private static Map<String, String> get_params_from_tmr(String tmr,RestLogger logger) {
        Map<String, String> query = new HashMap<String, String>();
        String fromTmrDecrypt = null;
        if (tmr == null) {
            return null;
        }
        try {
            String replaceTmr = tmr.replace(TMR_CONSTANT, TMR_CONSTANT).replace(TMR_CONSTANT, TMR_CONSTANT);
            fromTmrDecrypt = tmr_decrypt(URLDecoder.decode(replaceTmr, "UTF-8"), TMR_CONSTANT);
        } catch (UnsupportedEncodingException e) {
            logger.warningFmt("Error during decoding websafe event- %s",RestHelper.throwableStackToString(e));
            return null;
        }
        if (fromTmrDecrypt.contains(EQUAL_CONSTANT)) {
            Map<String, String> parseResults = parseString(fromTmrDecrypt);
            for (Map.Entry<String, String> entry : parseResults.entrySet()) {
                if(entry.getKey().contains(FPM_ALERT_DETAILS)){
                    URI uri;
                    try {
                        uri = new URI(entry.getValue());
                        String domain = uri.getHost();
                        if (domain != null) {
                            query.put("domain", domain.startsWith(TMR_CONSTANT) ? domain.substring(4) : domain);
                        }
                    } catch (URISyntaxException e) {
                        logger.warningFmt("There is an issue parsing fpm_alert_details - %s",RestHelper.throwableStackToString(e));
                    }
                }
                query.put(entry.getKey(), entry.getValue());
            }
        }

        return query;
    }

    // XORs each character of the hash with the repeating key
    private static String tmr_decrypt(String hash, String key) {
        String text = "";
        for (int i = 0; i < hash.length(); i++) {
            int remainder = i % key.length();
            String keystring = key.substring(remainder, remainder + 1), hashstring = hash.substring(i, i + 1);
            int keyascii = 0, hashascii = 0, addascii = 0;
            if (keystring != null) {
                char keychar = keystring.charAt(0);
                keyascii = keychar;
            }

            if (hashstring != null) {
                char hashchar = hashstring.charAt(0);
                hashascii = hashchar;
            }
            addascii = (keyascii ^ hashascii);
            char addchar = ((char) addascii);
            text += addchar;
        }
        return text;
    }

    private static Map<String, String> get_base64_and_md5(String param,RestLogger logger) {
        Map<String, String> getBase64MD5 = new HashMap<String, String>();
        if (param.length() > 1) {
            String content = null;
            String md5 = null;
            try {
                String replaceParam = param.replace(" ", "+").replace(HYPHEN, "+").replace(UNDERSCORE, "/");
                content = new String(base64Decode(replaceParam));
                md5 = getMD5(content,logger);
                if (content.equals(md5)) {
                    logger.info("Message Digest Algorithm failed");
                }
            } catch ( IOException e) {
                logger.warningFmt("not a valid algorithm in message digest -%s",RestHelper.throwableStackToString(e));
            }
            getBase64MD5.put(CONTENT,content);
            getBase64MD5.put(MD5, md5);
        }
        return getBase64MD5;
    }

    private static byte[] base64Decode(String content)
            throws IOException {
        byte[] b = null;
        b=DatatypeConverter.parseBase64Binary(content);
        return b;
    }

    private static String getMD5(String input,RestLogger logger) {
        MessageDigest md;
        String hashtext = input;
        try {
            md = MessageDigest.getInstance(MD5);
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            hashtext = number.toString(16);
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
        } catch (NoSuchAlgorithmException e) {
            logger.warningFmt("not a valid algorithm in message digest -%s",RestHelper.throwableStackToString(e));
        }

        return hashtext;
    }
}
