/*
 * Defines the SEBandwidthType protobuf enum, whose five tiers are numbered 0 to 4, along with the
 * file descriptor that describes it. The static block parses the embedded serialized descriptor
 * against the Options descriptor it depends on, and the assigner callback stores the built root in
 * the descriptor field. The enum's getDescriptor then reads its enum type from that root.
 * Converting a wire number to a constant always goes through forNumber, which both the deprecated
 * valueOf(int) and the internal value map call.
 */
package com.melsatra.protobuf;

public final class SeBandwidthType {
  /**
   * The private constructor blocks instantiation, so the class only holds static members.
   */
  private SeBandwidthType() {}
  /**
   * The body is empty because nothing is registered. The overload below casts its argument and
   * delegates here.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code SEBandwidthType}
   */
  public enum SEBandwidthType
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>SE_BANDWIDTH_UNLIMITED = 0;</code>
     */
    SE_BANDWIDTH_UNLIMITED(0),
    /**
     * <code>SE_BANDWIDTH_25M = 1;</code>
     */
    SE_BANDWIDTH_25M(1),
    /**
     * <code>SE_BANDWIDTH_200M = 2;</code>
     */
    SE_BANDWIDTH_200M(2),
    /**
     * <code>SE_BANDWIDTH_1000M = 3;</code>
     */
    SE_BANDWIDTH_1000M(3),
    /**
     * <code>SE_BANDWIDTH_10000M = 4;</code>
     */
    SE_BANDWIDTH_10000M(4),
    ;

    /**
     * <code>SE_BANDWIDTH_UNLIMITED = 0;</code>
     */
    public static final int SE_BANDWIDTH_UNLIMITED_VALUE = 0;
    /**
     * <code>SE_BANDWIDTH_25M = 1;</code>
     */
    public static final int SE_BANDWIDTH_25M_VALUE = 1;
    /**
     * <code>SE_BANDWIDTH_200M = 2;</code>
     */
    public static final int SE_BANDWIDTH_200M_VALUE = 2;
    /**
     * <code>SE_BANDWIDTH_1000M = 3;</code>
     */
    public static final int SE_BANDWIDTH_1000M_VALUE = 3;
    /**
     * <code>SE_BANDWIDTH_10000M = 4;</code>
     */
    public static final int SE_BANDWIDTH_10000M_VALUE = 4;


    /**
     * Returns the protobuf number stored by the constructor, not ordinal(). Here both happen to
     * run 0 to 4 in declaration order.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static SEBandwidthType valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Unknown numbers, such as 5 or -1, yield null instead of an exception, so callers must handle
     * null.
     */
    public static SEBandwidthType forNumber(int value) {
      switch (value) {
        case 0: return SE_BANDWIDTH_UNLIMITED;
        case 1: return SE_BANDWIDTH_25M;
        case 2: return SE_BANDWIDTH_200M;
        case 3: return SE_BANDWIDTH_1000M;
        case 4: return SE_BANDWIDTH_10000M;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<SEBandwidthType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * The protobuf runtime uses this map to resolve numbers. It delegates to forNumber so that
     * only one number-to-constant mapping exists.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        SEBandwidthType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<SEBandwidthType>() {
            public SEBandwidthType findValueByNumber(int number) {
              return SEBandwidthType.forNumber(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Indexes the descriptor's values by ordinal, which assumes the constants are declared in
      // the same order as the descriptor lists them.
      return getDescriptor().getValues().get(ordinal());
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes this enum to be the first enum type of the file descriptor.
      return com.melsatra.protobuf.SeBandwidthType.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * The array is cached once because values() returns a fresh copy on each call.
     */
    private static final SEBandwidthType[] VALUES = values();

    public static SEBandwidthType valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // This is a reference comparison, so a descriptor from any other enum type is rejected even
      // if its values match.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // getIndex gives the value's position in the enum's list, which lines up with declaration
      // order in VALUES.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private SEBandwidthType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:SEBandwidthType)
  }


  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * This field is not final because the assigner callback sets it during static initialization.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized descriptor bytes are split across string literals. They are parsed as a
    // protobuf, not read as text.
    java.lang.String[] descriptorData = {
      "\n\027se_bandwidth_type.proto\032\roptions.proto*" +
      "\213\001\n\017SEBandwidthType\022\032\n\026SE_BANDWIDTH_UNLI" +
      "MITED\020\000\022\024\n\020SE_BANDWIDTH_25M\020\001\022\025\n\021SE_BAND" +
      "WIDTH_200M\020\002\022\026\n\022SE_BANDWIDTH_1000M\020\003\022\027\n\023" +
      "SE_BANDWIDTH_10000M\020\004B\035\n\030com.melsatra" +
      ".protobuf\210\001\001"
    };
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            // Returning null tells the builder that there is no extension registry to apply.
            return null;
          }
        };
    // Builds the file descriptor from the data above, resolving its dependency on Options, then
    // passes the root to the assigner.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.melsatra.protobuf.Options.getDescriptor(),
        }, assigner);
    com.melsatra.protobuf.Options.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
