/*
 * Reply from the inflate worker; items holds the expanded objects and starts empty.
 */
package com.f5.rest.workers;

import java.util.ArrayList;
import java.util.List;

public class RestQueryInflatedResponse {

    public List<Object> items = new ArrayList<Object>();

}
