/*
 * Holds two message classes, user_summary and skin_data, that turn their public fields into
 * protobuf wire bytes and back through the nano runtime. Each class resets its fields to zero,
 * empty string or empty array in clear(). writeTo emits only the fields that differ from those
 * defaults, computeSerializedSize adds up the encoded sizes of the same fields, and mergeFrom
 * reads tags until the input ends. user_summary nests skin_data as repeated field 12, so writing a
 * summary writes each skin as an embedded message, and parsing one builds new skin_data objects.
 * writeTo and computeSerializedSize must test the same conditions, or the size computed ahead of
 * writing will not match the bytes written.
 */
package Msg.nano;

// Protocol messages shared by the game server and the chat plug-in, written by hand in the
// form protoc's javanano generator gives (field names kept as the engine side spells them).
// The engine side must use the same field numbers:
//
// message user_summary {
//   int32 UserId = 1; string Name = 2; int32 ServerId = 3; int32 GuildId = 4;
//   string GuildBaseName = 5; string AvatarUrl = 6; int32 AvatarFrame = 7; int32 Vip = 8;
//   int32 JobTitleType = 9; int32 CrossServerMatchId = 10;
//   int64 BlockTime = 11;                 // epoch ms
//   repeated skin_data SkinData = 12;
// }
// message skin_data {
//   int32 Status = 1;                     // 1 = active
//   int64 EndTime = 2;                    // epoch seconds
//   int32 TypeId = 3;
// }
@SuppressWarnings("hiding")
public final class Common {

  /**
   * Common is never instantiated; it only groups the nested message classes.
   */
  private Common() {}

  public static final class user_summary extends
      com.google.protobuf.nano.MessageNano {
    private static volatile user_summary[] _emptyArray;
    /**
     * Returns one shared zero-length array to every caller, so clear() can reset SkinData without
     * allocating. The second null check inside the runtime's lock makes two threads racing at
     * first use create only one instance.
     */
    public static user_summary[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new user_summary[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * The fields map to field numbers 1 to 12 in declaration order. A field left at 0, an empty
     * string or an empty array is not written, and an absent field reads back as that same
     * default.
     */
    public int UserId;
    public java.lang.String Name;
    public int ServerId;
    public int GuildId;
    public java.lang.String GuildBaseName;
    public java.lang.String AvatarUrl;
    public int AvatarFrame;
    public int Vip;
    public int JobTitleType;
    public int CrossServerMatchId;
    public long BlockTime;
    /**
     * This is the shared empty array after clear(). writeTo and the size sum still test for null,
     * and they skip null elements, so null slots in an assigned array produce no bytes.
     */
    public Msg.nano.Common.skin_data[] SkinData;

    public user_summary() {
      // A new message starts in the same state as one parsed from zero bytes.
      clear();
    }

    public user_summary clear() {
      UserId = 0;
      Name = "";
      ServerId = 0;
      GuildId = 0;
      GuildBaseName = "";
      AvatarUrl = "";
      AvatarFrame = 0;
      Vip = 0;
      JobTitleType = 0;
      CrossServerMatchId = 0;
      BlockTime = 0L;
      SkinData = Msg.nano.Common.skin_data.emptyArray();
      // -1 marks the base class's cached size as stale, so it is recomputed on the next size
      // query.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Each field is written with its field number only when it is not its default, because a
      // reader treats an absent field as the default anyway.
      if (this.UserId != 0) {
        output.writeInt32(1, this.UserId);
      }
      if (!this.Name.equals("")) {
        output.writeString(2, this.Name);
      }
      if (this.ServerId != 0) {
        output.writeInt32(3, this.ServerId);
      }
      if (this.GuildId != 0) {
        output.writeInt32(4, this.GuildId);
      }
      if (!this.GuildBaseName.equals("")) {
        output.writeString(5, this.GuildBaseName);
      }
      if (!this.AvatarUrl.equals("")) {
        output.writeString(6, this.AvatarUrl);
      }
      if (this.AvatarFrame != 0) {
        output.writeInt32(7, this.AvatarFrame);
      }
      if (this.Vip != 0) {
        output.writeInt32(8, this.Vip);
      }
      if (this.JobTitleType != 0) {
        output.writeInt32(9, this.JobTitleType);
      }
      if (this.CrossServerMatchId != 0) {
        output.writeInt32(10, this.CrossServerMatchId);
      }
      if (this.BlockTime != 0L) {
        output.writeInt64(11, this.BlockTime);
      }
      // Each skin goes out as its own field-12 record holding a length-prefixed embedded message.
      // Null slots are skipped, so the count read back can be smaller than the array length.
      if (this.SkinData != null && this.SkinData.length > 0) {
        for (int i = 0; i < this.SkinData.length; i++) {
          Msg.nano.Common.skin_data element = this.SkinData[i];
          if (element != null) {
            output.writeMessage(12, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Starts from the base class's size and adds, for each field writeTo would emit, the bytes
      // of its tag plus its value. For example, UserId 5 adds 2 bytes (one tag byte, one varint
      // byte), while a negative int32 is sign-extended to a 10-byte varint and adds 11.
      int size = super.computeSerializedSize();
      if (this.UserId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.UserId);
      }
      if (!this.Name.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(2, this.Name);
      }
      if (this.ServerId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(3, this.ServerId);
      }
      if (this.GuildId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(4, this.GuildId);
      }
      if (!this.GuildBaseName.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(5, this.GuildBaseName);
      }
      if (!this.AvatarUrl.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(6, this.AvatarUrl);
      }
      if (this.AvatarFrame != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(7, this.AvatarFrame);
      }
      if (this.Vip != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(8, this.Vip);
      }
      if (this.JobTitleType != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(9, this.JobTitleType);
      }
      if (this.CrossServerMatchId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(10, this.CrossServerMatchId);
      }
      if (this.BlockTime != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt64Size(11, this.BlockTime);
      }
      // computeMessageSize counts the tag, the length prefix and the nested message's own size,
      // which is what writeMessage emits.
      if (this.SkinData != null && this.SkinData.length > 0) {
        for (int i = 0; i < this.SkinData.length; i++) {
          Msg.nano.Common.skin_data element = this.SkinData[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(12, element);
          }
        }
      }
      return size;
    }

    @Override
    public user_summary mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      // Reads tag after tag until readTag returns 0 at the end of the input. Each tag is the field
      // number times 8 plus the wire type, so field 1 as a varint is 8 and field 2 as a string is
      // 2*8+2 = 18.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unrecognised tags are skipped, so unexpected fields do not stop parsing. A false
            // return marks an end-group tag and ends this message.
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            // A scalar field seen more than once is overwritten, so the last value in the input
            // wins.
            this.UserId = input.readInt32();
            break;
          }
          case 18: {
            this.Name = input.readString();
            break;
          }
          case 24: {
            this.ServerId = input.readInt32();
            break;
          }
          case 32: {
            this.GuildId = input.readInt32();
            break;
          }
          case 42: {
            this.GuildBaseName = input.readString();
            break;
          }
          case 50: {
            this.AvatarUrl = input.readString();
            break;
          }
          case 56: {
            this.AvatarFrame = input.readInt32();
            break;
          }
          case 64: {
            this.Vip = input.readInt32();
            break;
          }
          case 72: {
            this.JobTitleType = input.readInt32();
            break;
          }
          case 80: {
            this.CrossServerMatchId = input.readInt32();
            break;
          }
          case 88: {
            this.BlockTime = input.readInt64();
            break;
          }
          case 98: {
            // Field 12 arrives as tag 98 (12*8+2). The count includes this record and the records
            // with the same tag that follow it directly, and the input is left back at the first
            // one, so the loop below reads exactly arrayLength messages.
            int arrayLength = com.google.protobuf.nano.WireFormatNano
                .getRepeatedFieldArrayLength(input, 98);
            // New skins are appended after any already present. For example, 2 existing skins and
            // 3 parsed ones give an array of 5, with the new skins at indexes 2 to 4.
            int i = this.SkinData == null ? 0 : this.SkinData.length;
            Msg.nano.Common.skin_data[] newArray =
                new Msg.nano.Common.skin_data[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.SkinData, 0, newArray, 0, i);
            }
            // Between consecutive skins, readTag consumes the next tag 98, which was already
            // counted. The last skin is read without it, so the outer loop's readTag sees whatever
            // comes next.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Msg.nano.Common.skin_data();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new Msg.nano.Common.skin_data();
            input.readMessage(newArray[i]);
            this.SkinData = newArray;
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a fresh message; bytes that cannot be parsed raise
     * InvalidProtocolBufferNanoException.
     */
    public static user_summary parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new user_summary(), data);
    }

    /**
     * Reads into a fresh message until the stream ends or an end-group tag appears.
     */
    public static user_summary parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new user_summary().mergeFrom(input);
    }
  }

  /**
   * Three scalar fields, encoded the same way as user_summary's: a zero field is left out on write
   * and reads back as zero.
   */
  public static final class skin_data extends
      com.google.protobuf.nano.MessageNano {
    private static volatile skin_data[] _emptyArray;
    public static skin_data[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new skin_data[0];
          }
        }
      }
      return _emptyArray;
    }

    public int Status;
    public long EndTime;
    public int TypeId;

    public skin_data() {
      clear();
    }

    public skin_data clear() {
      Status = 0;
      EndTime = 0L;
      TypeId = 0;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.Status != 0) {
        output.writeInt32(1, this.Status);
      }
      if (this.EndTime != 0L) {
        output.writeInt64(2, this.EndTime);
      }
      if (this.TypeId != 0) {
        output.writeInt32(3, this.TypeId);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.Status != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.Status);
      }
      if (this.EndTime != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt64Size(2, this.EndTime);
      }
      if (this.TypeId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(3, this.TypeId);
      }
      return size;
    }

    @Override
    public skin_data mergeFrom(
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
          // Status is field 1 as a varint (8), EndTime field 2 (16) and TypeId field 3 (24). Any
          // other tag goes to the default branch and is skipped.
          case 8: {
            this.Status = input.readInt32();
            break;
          }
          case 16: {
            this.EndTime = input.readInt64();
            break;
          }
          case 24: {
            this.TypeId = input.readInt32();
            break;
          }
        }
      }
    }

    public static skin_data parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new skin_data(), data);
    }

    public static skin_data parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new skin_data().mergeFrom(input);
    }
  }
}
