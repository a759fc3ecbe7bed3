/*
 * Parses a speech recognition answer as a tree: one event holds results, each result holds
 * alternatives, and each alternative holds a transcript string. Every message class reads tags in
 * a loop until tag 0 or an end-group tag. It reads the fields it knows and skips all others
 * through the library. When a message is written, empty arrays, null elements and default strings
 * are left out, and computeSerializedSize adds up the same fields so the library can size its
 * buffers. Each constructor calls clear(), so array fields are never null on a new object.
 */
package content.proto.nano;

// The part of the speech server's streaming recognition answer the plug-in reads, written by
// hand in the form protoc's javanano generator gives. Field numbers as the server sends them:
//
// message SpeechRecognitionEvent { repeated SpeechRecognitionResult result = 2; }
// message SpeechRecognitionResult { repeated SpeechRecognitionAlternative alternative = 1; }
// message SpeechRecognitionAlternative { string transcript = 1; }
//
// Other fields of the answer are skipped when parsing.
@SuppressWarnings("hiding")
public final class GoogleStreamingApi {

  private GoogleStreamingApi() {}

  public static final class SpeechRecognitionEvent extends
      com.google.protobuf.nano.MessageNano {
    /**
     * One shared zero-length array, built once with double-checked locking under the library's
     * lock; volatile makes sure other threads see it fully built. clear() uses it as the default
     * so that result is never null.
     */
    private static volatile SpeechRecognitionEvent[] _emptyArray;
    public static SpeechRecognitionEvent[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new SpeechRecognitionEvent[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * Elements set to null are skipped by writeTo and computeSerializedSize.
     */
    public content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult[] result;

    public SpeechRecognitionEvent() {
      clear();
    }

    public SpeechRecognitionEvent clear() {
      result = content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult.emptyArray();
      // Marks the cached serialized size as not computed, so the next size query recomputes it
      // after the fields change.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Each element goes out as its own length-delimited field 2, not as one packed block.
      if (this.result != null && this.result.length > 0) {
        for (int i = 0; i < this.result.length; i++) {
          content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult element = this.result[i];
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.result != null && this.result.length > 0) {
        for (int i = 0; i < this.result.length; i++) {
          content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult element = this.result[i];
          if (element != null) {
            // The size covers the tag, the length prefix and the nested message, matching what
            // writeTo writes.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public SpeechRecognitionEvent mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        // readTag returns 0 at the end of the input, which ends the message normally.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Skips a field of any other number; it returns false for an end-group tag, which ends
            // this message.
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // 18 = field 2 << 3 | wire type 2 (length-delimited).
          case 18: {
            // Counts the run of consecutive tag-18 fields starting at the current one, without
            // consuming them.
            int arrayLength = com.google.protobuf.nano.WireFormatNano
                .getRepeatedFieldArrayLength(input, 18);
            // Appends to what a previous merge left: one existing result plus a run of two gives
            // an array of 3, with the old one at index 0.
            int i = this.result == null ? 0 : this.result.length;
            content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult[] newArray =
                new content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.result, 0, newArray, 0, i);
            }
            // Between elements, readTag consumes the next tag 18 already counted; the last element
            // is read without it so that the outer loop's readTag reads whatever follows.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new content.proto.nano.GoogleStreamingApi.SpeechRecognitionResult();
            input.readMessage(newArray[i]);
            this.result = newArray;
            break;
          }
        }
      }
    }

    public static SpeechRecognitionEvent parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      // Malformed bytes throw InvalidProtocolBufferNanoException; an empty array gives an event
      // with no results.
      return com.google.protobuf.nano.MessageNano.mergeFrom(new SpeechRecognitionEvent(), data);
    }

    public static SpeechRecognitionEvent parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      // Reads until the input ends or an end-group tag comes, so a caller passing a shared stream
      // must have set its limit.
      return new SpeechRecognitionEvent().mergeFrom(input);
    }
  }

  /**
   * Mirrors SpeechRecognitionEvent, with its repeated field at number 1.
   */
  public static final class SpeechRecognitionResult extends
      com.google.protobuf.nano.MessageNano {
    /**
     * Shared empty default for arrays of results, built once in the same way as the event's.
     */
    private static volatile SpeechRecognitionResult[] _emptyArray;
    public static SpeechRecognitionResult[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new SpeechRecognitionResult[0];
          }
        }
      }
      return _emptyArray;
    }

    public content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative[] alternative;

    public SpeechRecognitionResult() {
      clear();
    }

    public SpeechRecognitionResult clear() {
      // Keeps alternative non-null on new or cleared objects, so readers can take its length
      // without a null check.
      alternative = content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.alternative != null && this.alternative.length > 0) {
        for (int i = 0; i < this.alternative.length; i++) {
          content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative element = this.alternative[i];
          if (element != null) {
            output.writeMessage(1, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.alternative != null && this.alternative.length > 0) {
        for (int i = 0; i < this.alternative.length; i++) {
          content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative element = this.alternative[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(1, element);
          }
        }
      }
      return size;
    }

    @Override
    public SpeechRecognitionResult mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // 10 = field 1 << 3 | wire type 2.
          case 10: {
            int arrayLength = com.google.protobuf.nano.WireFormatNano
                .getRepeatedFieldArrayLength(input, 10);
            // Like the event's result field, alternatives from repeated runs are appended, not
            // replaced.
            int i = this.alternative == null ? 0 : this.alternative.length;
            content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative[] newArray =
                new content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.alternative, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new content.proto.nano.GoogleStreamingApi.SpeechRecognitionAlternative();
            input.readMessage(newArray[i]);
            this.alternative = newArray;
            break;
          }
        }
      }
    }

    public static SpeechRecognitionResult parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new SpeechRecognitionResult(), data);
    }

    public static SpeechRecognitionResult parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new SpeechRecognitionResult().mergeFrom(input);
    }
  }

  /**
   * Leaf message: only the transcript is kept, and any other field of an alternative is skipped.
   */
  public static final class SpeechRecognitionAlternative extends
      com.google.protobuf.nano.MessageNano {
    private static volatile SpeechRecognitionAlternative[] _emptyArray;
    public static SpeechRecognitionAlternative[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new SpeechRecognitionAlternative[0];
          }
        }
      }
      return _emptyArray;
    }

    public java.lang.String transcript;

    public SpeechRecognitionAlternative() {
      clear();
    }

    public SpeechRecognitionAlternative clear() {
      // transcript must stay non-null: writeTo and computeSerializedSize call equals on it.
      transcript = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // A transcript equal to the default set by clear() is left out of the output and out of the
      // size.
      if (!this.transcript.equals("")) {
        output.writeString(1, this.transcript);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.transcript.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(1, this.transcript);
      }
      return size;
    }

    @Override
    public SpeechRecognitionAlternative mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 10 here is field 1 as a string; if it comes twice, the last value wins.
          case 10: {
            this.transcript = input.readString();
            break;
          }
        }
      }
    }

    public static SpeechRecognitionAlternative parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new SpeechRecognitionAlternative(), data);
    }

    public static SpeechRecognitionAlternative parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new SpeechRecognitionAlternative().mergeFrom(input);
    }
  }
}
