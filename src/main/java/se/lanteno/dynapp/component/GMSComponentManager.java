/*
 * Component manager that adds the fused location creator to the default ones.
 */
package se.lanteno.dynapp.component;

public class GMSComponentManager extends ComponentManager {

    public GMSComponentManager() {
        super();
        register(new FusedLocationApiComponent.FusedLocationApiComponentCreator());
    }
}
