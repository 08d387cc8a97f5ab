/*
 * A user's vehicle, identified by make, model and id, printed as its model.
 */
package com.taltelix.app.model;

public class Vehicle {

    public String make;

    public String model;

    public String vehicleId = null;

    @Override
    public String toString() {
        return model;
    }
}
