package org.cynovel.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * An alternative to service declaration via binding files and a simpler one for small projects is
 * annotating your service implementation with the UPnP specific annotations.
 *
 */
public class UpnpAnnotations {

    /**
     * Marks a class as a UPnP service implementation.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface UpnpService {

        /**
         * Set to <tt>false</tt> if your service does not have evented state variables and returning the complete
         * state variable table would be illegal.
         */
        boolean supportsQueryStateVariables() default true;

        /**
         * Specifies the string convertible types of argument values in action method arguments that do not
         * have an {@link UpnpInputArgument} or {@link UpnpOutputArgument}
         * annotation parameter.
         */
        Class[] stringConvertibleTypes() default {};

        /**
         * Defines this service implementation's service ID.
         */
        UpnpServiceId serviceId();

        /**
         * Defines this service implementation's service type.
         */
        UpnpServiceType serviceType();
    }

    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface UpnpStateVariables {

        /**
         * An array of state variables.
         */
        UpnpStateVariable[] value() default {};

        /**
         * Set to <tt>false</tt> if all {@link UpnpStateVariable} are defined on the getter method, not the field.
         */
        boolean preferFields() default true;

    }

    /**
     * Placed on a field, or listed inside UpnpStateVariables.value. allowedValueStep defaults to
     * 1, while minimum and maximum both default to 0.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface UpnpStateVariable {

        /**
         * Can override the given name or generated name of this state variable.
         */
        String name() default "";

        /**
         * Can override the given datatype of this state variable.
         */
        String datatype() default "";

        /**
         * Set the default value of this state variable, if it's to be something other than "".
         */
        String defaultValue() default "";

        /**
         * If you need to restrict the value range of this state variable, and the standard UPnP datatype ranges
         * are too wide, set this parameter.
         */
        String[] allowedValues() default {};

        /**
         * Special case of {@link #allowedValues()}, specify an enum and the string values of the enum
         * will become the allowed values.
         */
        Class<?> allowedValuesEnum() default void.class;

        /**
         * Specifies a value minimum, e.g. for numeric datatypes.
         */
        long allowedValueMinimum() default 0;

        /**
         * Specifies a value maximum, e.g. for numeric datatypes.
         */
        long allowedValueMaximum() default 0;

        /**
         * Specifies a value step, e.g. for numeric datatypes.
         */
        long allowedValueStep() default 1;

        /**
         * Specifies the minimum number of milliseconds between event messages with value changes of this state variable.
         */
        int eventMaximumRateMilliseconds() default 0;

        /**
         * Specifies the minimum delta value between event messages with value changes of this state variable.
         */
        int eventMinimumDelta() default 0;

        /**
         * Set to <tt>false</tt> if this variable does not generate any events.
         */
        boolean sendEvents()  default true;

        /**
         * Specifies a class that provides the allowed values dynamically.
         */
        Class<?> allowedValueProvider() default void.class;

        /**
         * Specifies a class that provides the allowed value range dynamically,
         * overriding the {@link #allowedValueMinimum()} and {@link #allowedValueMaximum()} settings.
         */
        Class<?> allowedValueRangeProvider() default void.class;

    }

    /**
     * An empty target list means this type can only appear as an element value of another
     * annotation, here UpnpService.serviceId. Value has no default and must be given.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    public @interface UpnpServiceId {
        /**
         * The serviceId namespace, <tt>upnp-org</tt> by default.
         */
        String namespace() default "upnp-org";

        /**
         * The serviceId identifier.
         */
        String value();
    }

    /**
     * Same restriction: usable only as UpnpService.serviceType. Version is 1 unless given
     * explicitly.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    public @interface UpnpServiceType {
        /**
         * The serviceType namespace, <tt>schemas-upnp-org</tt> by default.
         */
        String namespace() default "schemas-upnp-org";

        /**
         * The serviceType identifier.
         */
        String value();

        /**
         * An explicit version number used as part of the service type.
         */
        int version() default 1;
    }

    /**
     * Annotates compatible methods of a stateful service instance as UPnP actions.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface UpnpAction {
        /**
         * Override the default name of the action.
         */
        String name() default "";

        /**
         * The output arguments of the action.
         */
        UpnpOutputArgument[] out() default {};
    }

    /**
     * Placed on action method parameters. Name has no default, so every input argument must be
     * named explicitly.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface UpnpInputArgument {
        /**
         * Required: the argument name, must not have spaces or other non-XML characters.
         */
        String name();

        /**
         * Specifies which state variable is associated with this argument.
         */
        String stateVariable() default "";

        /**
         * Only for compatibility with other UPnP stacks, if, for example, an action uses different names for
         * its arguments than its state variables, but you want the state variable default value to be applied
         * on invocation. For example, if the action argument is "a" but the state variable is "A":
         * aliases = {"A"}
         *
         */
        String[] aliases() default {};
    }

    /**
     * Targets parameters, and is also listed through UpnpAction.out. Only name is required; the
     * other elements default to empty strings.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface UpnpOutputArgument {
        /**
         * The argument name.
         */
        String name();

        /**
         * Only needed if you renamed the &lt;stateVariable&gt; of this argument.
         */
        String stateVariable() default "";

        /**
         * The getter method name, if it does not follow the default Bean naming convention.
         */
        String getterName() default "";
    }

}
