/*
 * Defines the chat wire messages as protobuf nano classes. message_content is one chat entry whose
 * nested voice, photo, mail, coord, equip and general parts carry type-specific data.
 * chat_history_reply and chat_history_whole_reply wrap lists of those entries. Every class follows
 * the same cycle: the constructor calls clear() to set defaults, writeTo emits only non-default
 * fields in field-number order, computeSerializedSize must count exactly those bytes, and
 * mergeFrom reads tags until the input ends. The parseFrom helpers always start from a fresh
 * cleared instance, so omitted fields come back as their defaults.
 */
package ChatMessage.nano;

// Chat protocol messages, written by hand in the form protoc's javanano generator gives
// (field names kept as the engine side spells them). The engine side must use the same
// field numbers:
//
// message message_content {
//   int32 Type = 1;            // 0 text, 1 voice, 2 system, 3 photo, 4 mail, 5 coord, 6 equip, 7 general
//   Msg.user_summary Sender = 2;
//   int64 CreateTime = 3;      // epoch ms
//   int64 MessageId = 4;       // 0 = not on the server yet
//   string ClientId = 5;
//   int32 SenderType = 6;      // 1 = speaker
//   string Text = 7;
//   string MultiLanText = 8;   // JSON object language -> text
//   string SourceLanguage = 9;
//   voice_content Voice = 10; photo_content Photo = 11; mail_content Mail = 12;
//   coord_content Coord = 13; equip_content Equip = 14; general_content General = 15;
// }
// message voice_content { string Url = 1; float Length = 2; /* seconds */ string Transcript = 3; }
// message photo_content { string Url = 1; int32 Width = 2; int32 Height = 3; }
// message mail_content {
//   int64 MailId = 1; string MailTitle = 2; string MailSummary = 3;
//   string MailTitleFormat = 4; string MailSummaryFormat = 5;
// }
// message coord_content {
//   int32 coordX = 1; int32 coordY = 2; int32 Type = 3; int32 Level = 4; string Des = 5;
//   string Format = 6; int32 serverId = 7; int32 SpecialType = 8; int32 MassId = 9;
// }
// message equip_content { int32 itemId = 1; int32 starLevel = 2; string name = 3; }
// message general_content { int32 generalId = 1; int32 starLevel = 2; string name = 3; string iconUrl = 4; }
// message chat_history_reply {
//   int32 ChannelType = 1; int32 SessionId = 2;
//   repeated message_content MessageList = 3;   // oldest first
// }
// message chat_history_whole_reply { repeated chat_history_reply ReplyList = 1; }
@SuppressWarnings("hiding")
public final class Chatmessage {

  /**
   * The outer class only groups the nested message classes, and the private constructor means it
   * is never instantiated.
   */
  private Chatmessage() {}

  /**
   * One chat entry. Type and the six nested parts are independent fields, and nothing in this
   * class checks that the part that is set matches Type. A reader must therefore choose the part
   * by Type and still allow it to be null.
   */
  public static final class message_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile message_content[] _emptyArray;
    /**
     * Returns one shared zero-length array, created once under the library's lazy-init lock. The
     * volatile field and the second null check make concurrent first calls see the same instance.
     * chat_history_reply.clear() uses this array as its default MessageList.
     */
    public static message_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new message_content[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * Plain int with no range check, so values outside the schema list pass through unchanged.
     */
    public int Type;
    public Msg.nano.Common.user_summary Sender;
    public long CreateTime;
    /**
     * 0 is both the default and the not-yet-on-server marker, so such an id is never written and
     * reads back as 0.
     */
    public long MessageId;
    public java.lang.String ClientId;
    /**
     * 0 is the default and is not written, while 1 marks a speaker per the schema comment.
     */
    public int SenderType;
    public java.lang.String Text;
    /**
     * Carried as one opaque string; this class neither parses nor checks the JSON inside it.
     */
    public java.lang.String MultiLanText;
    public java.lang.String SourceLanguage;
    public ChatMessage.nano.Chatmessage.voice_content Voice;
    public ChatMessage.nano.Chatmessage.photo_content Photo;
    public ChatMessage.nano.Chatmessage.mail_content Mail;
    public ChatMessage.nano.Chatmessage.coord_content Coord;
    public ChatMessage.nano.Chatmessage.equip_content Equip;
    public ChatMessage.nano.Chatmessage.general_content General;

    /**
     * Calling clear() is what makes every string field start as "" rather than null. writeTo and
     * computeSerializedSize call equals on these strings, so assigning null to one of them makes
     * both methods throw NullPointerException.
     */
    public message_content() {
      clear();
    }

    /**
     * Returns this, so a reset can be chained. Setting cachedSize to -1 discards any size computed
     * earlier, because the library caches the result of getSerializedSize() in that field.
     */
    public message_content clear() {
      Type = 0;
      Sender = null;
      CreateTime = 0L;
      MessageId = 0L;
      ClientId = "";
      SenderType = 0;
      Text = "";
      MultiLanText = "";
      SourceLanguage = "";
      Voice = null;
      Photo = null;
      Mail = null;
      Coord = null;
      Equip = null;
      General = null;
      cachedSize = -1;
      return this;
    }

    /**
     * Writes fields in ascending number order and skips every value equal to its default (0, "" or
     * null). A default field therefore costs no bytes and still reads back as the same default,
     * and a message with every field at default writes only what the base class adds.
     */
    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // A Type of 0, which is text per the schema comment, is never written, and a parsed message
      // without field 1 reads as 0 again.
      if (this.Type != 0) {
        output.writeInt32(1, this.Type);
      }
      // Nested messages are written with a length prefix taken from their own serialized size.
      // That is why each nested class must keep computeSerializedSize in step with writeTo.
      if (this.Sender != null) {
        output.writeMessage(2, this.Sender);
      }
      if (this.CreateTime != 0L) {
        output.writeInt64(3, this.CreateTime);
      }
      if (this.MessageId != 0L) {
        output.writeInt64(4, this.MessageId);
      }
      // This equals call fails if ClientId was set to null after construction, and the same holds
      // for every string test below.
      if (!this.ClientId.equals("")) {
        output.writeString(5, this.ClientId);
      }
      if (this.SenderType != 0) {
        output.writeInt32(6, this.SenderType);
      }
      if (!this.Text.equals("")) {
        output.writeString(7, this.Text);
      }
      if (!this.MultiLanText.equals("")) {
        output.writeString(8, this.MultiLanText);
      }
      if (!this.SourceLanguage.equals("")) {
        output.writeString(9, this.SourceLanguage);
      }
      if (this.Voice != null) {
        output.writeMessage(10, this.Voice);
      }
      if (this.Photo != null) {
        output.writeMessage(11, this.Photo);
      }
      if (this.Mail != null) {
        output.writeMessage(12, this.Mail);
      }
      if (this.Coord != null) {
        output.writeMessage(13, this.Coord);
      }
      if (this.Equip != null) {
        output.writeMessage(14, this.Equip);
      }
      if (this.General != null) {
        output.writeMessage(15, this.General);
      }
      // The base class output comes after all the numbered fields.
      super.writeTo(output);
    }

    /**
     * Applies the same conditions as writeTo, field by field, because the length prefix written
     * when this message is nested relies on this sum. Each term is the tag size plus the value
     * size. For example, Type 5 gives one tag byte and one varint byte, 2 in all. Text "Hello
     * everyone" gives one tag byte, one length byte and 14 data bytes, 16 in all.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      // Under protobuf encoding a negative int32 is sign-extended to a 10-byte varint, so negative
      // values cost 11 bytes with the tag.
      if (this.Type != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.Type);
      }
      if (this.Sender != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(2, this.Sender);
      }
      // The varint takes seven bits per byte, so a millisecond value below 2^42 takes six bytes
      // plus one tag byte.
      if (this.CreateTime != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt64Size(3, this.CreateTime);
      }
      if (this.MessageId != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt64Size(4, this.MessageId);
      }
      if (!this.ClientId.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(5, this.ClientId);
      }
      if (this.SenderType != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(6, this.SenderType);
      }
      if (!this.Text.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(7, this.Text);
      }
      if (!this.MultiLanText.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(8, this.MultiLanText);
      }
      if (!this.SourceLanguage.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(9, this.SourceLanguage);
      }
      if (this.Voice != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(10, this.Voice);
      }
      if (this.Photo != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(11, this.Photo);
      }
      if (this.Mail != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(12, this.Mail);
      }
      if (this.Coord != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(13, this.Coord);
      }
      if (this.Equip != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(14, this.Equip);
      }
      if (this.General != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(15, this.General);
      }
      return size;
    }

    /**
     * Reads tags until readTag() returns 0 at the end of input. Each tag is the field number
     * shifted left three bits, combined with the wire type: case 8 is field 1 as a varint, and
     * case 18 is field 2 length-delimited (2 << 3 | 2). A scalar field seen twice keeps its last
     * value, while a nested message seen twice is merged into the object already there.
     */
    @Override
    public message_content mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // The position of default among the cases has no effect. Any unlisted tag lands here and
          // has its value skipped, and parseUnknownField returns false only on an end-group tag,
          // which ends this message.
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.Type = input.readInt32();
            break;
          }
          // An existing Sender is reused, so a second field-2 entry merges into it instead of
          // replacing it. Only a missing Sender is created fresh.
          case 18: {
            if (this.Sender == null) {
              this.Sender = new Msg.nano.Common.user_summary();
            }
            input.readMessage(this.Sender);
            break;
          }
          // 24 is field 3 as a varint (3 << 3 | 0). readInt64 keeps the full 64-bit range a
          // millisecond time needs.
          case 24: {
            this.CreateTime = input.readInt64();
            break;
          }
          case 32: {
            this.MessageId = input.readInt64();
            break;
          }
          // 42 is field 5 length-delimited (5 << 3 | 2), and readString decodes the bytes as
          // UTF-8.
          case 42: {
            this.ClientId = input.readString();
            break;
          }
          case 48: {
            this.SenderType = input.readInt32();
            break;
          }
          // Cases 58, 66 and 74 are fields 7, 8 and 9, each length-delimited, for example 7 << 3 |
          // 2 = 58.
          case 58: {
            this.Text = input.readString();
            break;
          }
          case 66: {
            this.MultiLanText = input.readString();
            break;
          }
          case 74: {
            this.SourceLanguage = input.readString();
            break;
          }
          // Cases 82 to 122 step by 8 for fields 10 to 15. All are nested messages read with the
          // same create-if-null, then merge rule as Sender.
          case 82: {
            if (this.Voice == null) {
              this.Voice = new ChatMessage.nano.Chatmessage.voice_content();
            }
            input.readMessage(this.Voice);
            break;
          }
          case 90: {
            if (this.Photo == null) {
              this.Photo = new ChatMessage.nano.Chatmessage.photo_content();
            }
            input.readMessage(this.Photo);
            break;
          }
          case 98: {
            if (this.Mail == null) {
              this.Mail = new ChatMessage.nano.Chatmessage.mail_content();
            }
            input.readMessage(this.Mail);
            break;
          }
          case 106: {
            if (this.Coord == null) {
              this.Coord = new ChatMessage.nano.Chatmessage.coord_content();
            }
            input.readMessage(this.Coord);
            break;
          }
          case 114: {
            if (this.Equip == null) {
              this.Equip = new ChatMessage.nano.Chatmessage.equip_content();
            }
            input.readMessage(this.Equip);
            break;
          }
          case 122: {
            if (this.General == null) {
              this.General = new ChatMessage.nano.Chatmessage.general_content();
            }
            input.readMessage(this.General);
            break;
          }
        }
      }
    }

    /**
     * Starts from a fresh instance, so fields absent from data keep the values clear() set.
     * Truncated or malformed bytes raise InvalidProtocolBufferNanoException.
     */
    public static message_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new message_content(), data);
    }

    /**
     * Consumes the stream until it ends or an end-group tag appears, leaving the stream positioned
     * after what was read.
     */
    public static message_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new message_content().mergeFrom(input);
    }
  }

  /**
   * Voice attachment whose Length holds the duration in seconds, per the schema comment. Each
   * field may be left at its default.
   */
  public static final class voice_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile voice_content[] _emptyArray;
    public static voice_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new voice_content[0];
          }
        }
      }
      return _emptyArray;
    }

    public java.lang.String Url;
    public float Length;
    public java.lang.String Transcript;

    public voice_content() {
      clear();
    }

    /**
     * Resets like message_content.clear(): strings to "", numbers to zero and cachedSize to -1.
     */
    public voice_content clear() {
      Url = "";
      Length = 0F;
      Transcript = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.Url.equals("")) {
        output.writeString(1, this.Url);
      }
      // Compares bit patterns instead of values. -0.0f has bits 0x80000000, unlike +0.0f, so it is
      // written and survives a round trip, and NaN is written too. Only positive zero is skipped.
      if (java.lang.Float.floatToIntBits(this.Length)
          != java.lang.Float.floatToIntBits(0F)) {
        output.writeFloat(2, this.Length);
      }
      if (!this.Transcript.equals("")) {
        output.writeString(3, this.Transcript);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.Url.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(1, this.Url);
      }
      // Uses the same bit-pattern test as writeTo. A float that is written always costs 5 bytes,
      // one tag byte plus four fixed bytes.
      if (java.lang.Float.floatToIntBits(this.Length)
          != java.lang.Float.floatToIntBits(0F)) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeFloatSize(2, this.Length);
      }
      if (!this.Transcript.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(3, this.Transcript);
      }
      return size;
    }

    @Override
    public voice_content mergeFrom(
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
          // 10 is field 1 length-delimited (1 << 3 | 2).
          case 10: {
            this.Url = input.readString();
            break;
          }
          // 21 is field 2 with wire type 5, a fixed 32-bit value (2 << 3 | 5), and readFloat takes
          // exactly four bytes.
          case 21: {
            this.Length = input.readFloat();
            break;
          }
          case 26: {
            this.Transcript = input.readString();
            break;
          }
        }
      }
    }

    public static voice_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new voice_content(), data);
    }

    public static voice_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new voice_content().mergeFrom(input);
    }
  }

  /**
   * Photo attachment holding a Url and integer Width and Height. Both sizes default to 0 and are
   * then left off the wire.
   */
  public static final class photo_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile photo_content[] _emptyArray;
    public static photo_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new photo_content[0];
          }
        }
      }
      return _emptyArray;
    }

    public java.lang.String Url;
    public int Width;
    public int Height;

    public photo_content() {
      clear();
    }

    public photo_content clear() {
      Url = "";
      Width = 0;
      Height = 0;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.Url.equals("")) {
        output.writeString(1, this.Url);
      }
      // A value above 127 needs more than one varint byte. For example, Width 1024 takes two
      // bytes, 3 with its tag.
      if (this.Width != 0) {
        output.writeInt32(2, this.Width);
      }
      if (this.Height != 0) {
        output.writeInt32(3, this.Height);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.Url.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(1, this.Url);
      }
      if (this.Width != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(2, this.Width);
      }
      if (this.Height != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(3, this.Height);
      }
      return size;
    }

    @Override
    public photo_content mergeFrom(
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
          case 10: {
            this.Url = input.readString();
            break;
          }
          // 16 is field 2 as a varint (2 << 3 | 0), and 24 is field 3 the same way.
          case 16: {
            this.Width = input.readInt32();
            break;
          }
          case 24: {
            this.Height = input.readInt32();
            break;
          }
        }
      }
    }

    public static photo_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new photo_content(), data);
    }

    public static photo_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new photo_content().mergeFrom(input);
    }
  }

  /**
   * Mail reference made of an int64 MailId plus title and summary in plain and Format variants.
   * Any of the strings may be empty and is then not sent.
   */
  public static final class mail_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile mail_content[] _emptyArray;
    public static mail_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new mail_content[0];
          }
        }
      }
      return _emptyArray;
    }

    public long MailId;
    public java.lang.String MailTitle;
    public java.lang.String MailSummary;
    public java.lang.String MailTitleFormat;
    public java.lang.String MailSummaryFormat;

    public mail_content() {
      clear();
    }

    public mail_content clear() {
      MailId = 0L;
      MailTitle = "";
      MailSummary = "";
      MailTitleFormat = "";
      MailSummaryFormat = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // MailId 77 fits in one varint byte, so it adds 2 bytes with its tag. Large ids keep all 64
      // bits.
      if (this.MailId != 0L) {
        output.writeInt64(1, this.MailId);
      }
      if (!this.MailTitle.equals("")) {
        output.writeString(2, this.MailTitle);
      }
      if (!this.MailSummary.equals("")) {
        output.writeString(3, this.MailSummary);
      }
      if (!this.MailTitleFormat.equals("")) {
        output.writeString(4, this.MailTitleFormat);
      }
      if (!this.MailSummaryFormat.equals("")) {
        output.writeString(5, this.MailSummaryFormat);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.MailId != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt64Size(1, this.MailId);
      }
      if (!this.MailTitle.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(2, this.MailTitle);
      }
      if (!this.MailSummary.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(3, this.MailSummary);
      }
      if (!this.MailTitleFormat.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(4, this.MailTitleFormat);
      }
      if (!this.MailSummaryFormat.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(5, this.MailSummaryFormat);
      }
      return size;
    }

    @Override
    public mail_content mergeFrom(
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
          // Tags 8, 18, 26, 34 and 42 are fields 1 to 5. Only field 1 is a varint, and the rest
          // are length-delimited strings.
          case 8: {
            this.MailId = input.readInt64();
            break;
          }
          case 18: {
            this.MailTitle = input.readString();
            break;
          }
          case 26: {
            this.MailSummary = input.readString();
            break;
          }
          case 34: {
            this.MailTitleFormat = input.readString();
            break;
          }
          case 42: {
            this.MailSummaryFormat = input.readString();
            break;
          }
        }
      }
    }

    public static mail_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new mail_content(), data);
    }

    public static mail_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new mail_content().mergeFrom(input);
    }
  }

  /**
   * Coordinate entry with nine optional fields, all ints except Des and Format. For example,
   * coordX 120, coordY 45 and serverId 5 with everything else at default serialize to 6 bytes:
   * three tag bytes and three one-byte varints, since each value is below 128.
   */
  public static final class coord_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile coord_content[] _emptyArray;
    public static coord_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new coord_content[0];
          }
        }
      }
      return _emptyArray;
    }

    public int coordX;
    public int coordY;
    public int Type;
    public int Level;
    public java.lang.String Des;
    public java.lang.String Format;
    public int serverId;
    public int SpecialType;
    public int MassId;

    public coord_content() {
      clear();
    }

    public coord_content clear() {
      coordX = 0;
      coordY = 0;
      Type = 0;
      Level = 0;
      Des = "";
      Format = "";
      serverId = 0;
      SpecialType = 0;
      MassId = 0;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // A zero coordinate is never written, so a point at 0 on either axis reads back as 0 through
      // the default.
      if (this.coordX != 0) {
        output.writeInt32(1, this.coordX);
      }
      if (this.coordY != 0) {
        output.writeInt32(2, this.coordY);
      }
      if (this.Type != 0) {
        output.writeInt32(3, this.Type);
      }
      if (this.Level != 0) {
        output.writeInt32(4, this.Level);
      }
      if (!this.Des.equals("")) {
        output.writeString(5, this.Des);
      }
      if (!this.Format.equals("")) {
        output.writeString(6, this.Format);
      }
      if (this.serverId != 0) {
        output.writeInt32(7, this.serverId);
      }
      if (this.SpecialType != 0) {
        output.writeInt32(8, this.SpecialType);
      }
      if (this.MassId != 0) {
        output.writeInt32(9, this.MassId);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.coordX != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.coordX);
      }
      if (this.coordY != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(2, this.coordY);
      }
      if (this.Type != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(3, this.Type);
      }
      if (this.Level != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(4, this.Level);
      }
      if (!this.Des.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(5, this.Des);
      }
      if (!this.Format.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(6, this.Format);
      }
      if (this.serverId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(7, this.serverId);
      }
      if (this.SpecialType != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(8, this.SpecialType);
      }
      if (this.MassId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(9, this.MassId);
      }
      return size;
    }

    @Override
    public coord_content mergeFrom(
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
          // Varint fields use tags in steps of 8 (8, 16, 24, 32, then 56, 64 and 72). Cases 42 and
          // 50 are the string fields 5 and 6, which are length-delimited.
          case 8: {
            this.coordX = input.readInt32();
            break;
          }
          case 16: {
            this.coordY = input.readInt32();
            break;
          }
          case 24: {
            this.Type = input.readInt32();
            break;
          }
          case 32: {
            this.Level = input.readInt32();
            break;
          }
          case 42: {
            this.Des = input.readString();
            break;
          }
          case 50: {
            this.Format = input.readString();
            break;
          }
          // 56 is field 7 as a varint (7 << 3 | 0).
          case 56: {
            this.serverId = input.readInt32();
            break;
          }
          case 64: {
            this.SpecialType = input.readInt32();
            break;
          }
          case 72: {
            this.MassId = input.readInt32();
            break;
          }
        }
      }
    }

    public static coord_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new coord_content(), data);
    }

    public static coord_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new coord_content().mergeFrom(input);
    }
  }

  /**
   * Equipment reference made of itemId, starLevel and name, each omitted on the wire when at its
   * default.
   */
  public static final class equip_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile equip_content[] _emptyArray;
    public static equip_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new equip_content[0];
          }
        }
      }
      return _emptyArray;
    }

    public int itemId;
    public int starLevel;
    public java.lang.String name;

    public equip_content() {
      clear();
    }

    public equip_content clear() {
      itemId = 0;
      starLevel = 0;
      name = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.itemId != 0) {
        output.writeInt32(1, this.itemId);
      }
      if (this.starLevel != 0) {
        output.writeInt32(2, this.starLevel);
      }
      // Relies on clear() having set name to "", because a null name makes this equals call throw.
      if (!this.name.equals("")) {
        output.writeString(3, this.name);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.itemId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.itemId);
      }
      if (this.starLevel != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(2, this.starLevel);
      }
      if (!this.name.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(3, this.name);
      }
      return size;
    }

    @Override
    public equip_content mergeFrom(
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
          case 8: {
            this.itemId = input.readInt32();
            break;
          }
          case 16: {
            this.starLevel = input.readInt32();
            break;
          }
          // 26 is field 3 length-delimited (3 << 3 | 2).
          case 26: {
            this.name = input.readString();
            break;
          }
        }
      }
    }

    public static equip_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new equip_content(), data);
    }

    public static equip_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new equip_content().mergeFrom(input);
    }
  }

  /**
   * Same shape as equip_content plus iconUrl, stored as field 4.
   */
  public static final class general_content extends
      com.google.protobuf.nano.MessageNano {
    private static volatile general_content[] _emptyArray;
    public static general_content[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new general_content[0];
          }
        }
      }
      return _emptyArray;
    }

    public int generalId;
    public int starLevel;
    public java.lang.String name;
    public java.lang.String iconUrl;

    public general_content() {
      clear();
    }

    public general_content clear() {
      generalId = 0;
      starLevel = 0;
      name = "";
      iconUrl = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.generalId != 0) {
        output.writeInt32(1, this.generalId);
      }
      if (this.starLevel != 0) {
        output.writeInt32(2, this.starLevel);
      }
      if (!this.name.equals("")) {
        output.writeString(3, this.name);
      }
      if (!this.iconUrl.equals("")) {
        output.writeString(4, this.iconUrl);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.generalId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.generalId);
      }
      if (this.starLevel != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(2, this.starLevel);
      }
      if (!this.name.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(3, this.name);
      }
      if (!this.iconUrl.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(4, this.iconUrl);
      }
      return size;
    }

    @Override
    public general_content mergeFrom(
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
          case 8: {
            this.generalId = input.readInt32();
            break;
          }
          case 16: {
            this.starLevel = input.readInt32();
            break;
          }
          case 26: {
            this.name = input.readString();
            break;
          }
          // 34 is field 4 length-delimited (4 << 3 | 2).
          case 34: {
            this.iconUrl = input.readString();
            break;
          }
        }
      }
    }

    public static general_content parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new general_content(), data);
    }

    public static general_content parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new general_content().mergeFrom(input);
    }
  }

  /**
   * History for one channel and session, identified by ChannelType and SessionId. MessageList
   * holds the entries oldest first, per the schema comment, and the array order is the order they
   * are written and read back.
   */
  public static final class chat_history_reply extends
      com.google.protobuf.nano.MessageNano {
    private static volatile chat_history_reply[] _emptyArray;
    public static chat_history_reply[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new chat_history_reply[0];
          }
        }
      }
      return _emptyArray;
    }

    public int ChannelType;
    public int SessionId;
    /**
     * Never null after clear(), because it starts as the shared zero-length array. Since that
     * array has no slots it can't be changed, and mergeFrom always replaces the array instead of
     * writing into it.
     */
    public ChatMessage.nano.Chatmessage.message_content[] MessageList;

    public chat_history_reply() {
      clear();
    }

    public chat_history_reply clear() {
      ChannelType = 0;
      SessionId = 0;
      // Reusing one empty array avoids a new allocation on every reset.
      MessageList = ChatMessage.nano.Chatmessage.message_content.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.ChannelType != 0) {
        output.writeInt32(1, this.ChannelType);
      }
      if (this.SessionId != 0) {
        output.writeInt32(2, this.SessionId);
      }
      // Each element is written as its own field-3 entry, in array order. Null elements are
      // skipped, so [a, null, b] writes two entries and parses back as [a, b].
      if (this.MessageList != null && this.MessageList.length > 0) {
        for (int i = 0; i < this.MessageList.length; i++) {
          ChatMessage.nano.Chatmessage.message_content element = this.MessageList[i];
          if (element != null) {
            output.writeMessage(3, element);
          }
        }
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.ChannelType != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(1, this.ChannelType);
      }
      if (this.SessionId != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(2, this.SessionId);
      }
      // Skips nulls exactly as writeTo does, so the sum matches the bytes actually written.
      if (this.MessageList != null && this.MessageList.length > 0) {
        for (int i = 0; i < this.MessageList.length; i++) {
          ChatMessage.nano.Chatmessage.message_content element = this.MessageList[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(3, element);
          }
        }
      }
      return size;
    }

    @Override
    public chat_history_reply mergeFrom(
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
          case 8: {
            this.ChannelType = input.readInt32();
            break;
          }
          case 16: {
            this.SessionId = input.readInt32();
            break;
          }
          // Field 3 length-delimited (3 << 3 | 2). getRepeatedFieldArrayLength looks ahead, counts
          // how many field-3 entries follow back to back, and then returns to the first one, so
          // the array grows once per run. Earlier entries are copied to the front, so a list split
          // into separate runs is appended in wire order.
          case 26: {
            int arrayLength = com.google.protobuf.nano.WireFormatNano
                .getRepeatedFieldArrayLength(input, 26);
            int i = this.MessageList == null ? 0 : this.MessageList.length;
            ChatMessage.nano.Chatmessage.message_content[] newArray =
                new ChatMessage.nano.Chatmessage.message_content[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.MessageList, 0, newArray, 0, i);
            }
            // For example, 2 existing entries and a run of 3 give a 5-slot array. Slots 2 and 3
            // are each followed by readTag(), which consumes the next field-3 tag. Slot 4 skips
            // that call because the outer loop's readTag() must see the tag that comes after the
            // run.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ChatMessage.nano.Chatmessage.message_content();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new ChatMessage.nano.Chatmessage.message_content();
            input.readMessage(newArray[i]);
            // The field switches to the new array only after every entry in the run has been read.
            this.MessageList = newArray;
            break;
          }
        }
      }
    }

    public static chat_history_reply parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new chat_history_reply(), data);
    }

    public static chat_history_reply parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new chat_history_reply().mergeFrom(input);
    }
  }

  /**
   * Wrapper holding several chat_history_reply entries as repeated field 1. Each nested reply
   * carries its own length prefix, so the outer size includes every inner message's size.
   */
  public static final class chat_history_whole_reply extends
      com.google.protobuf.nano.MessageNano {
    private static volatile chat_history_whole_reply[] _emptyArray;
    public static chat_history_whole_reply[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new chat_history_whole_reply[0];
          }
        }
      }
      return _emptyArray;
    }

    public ChatMessage.nano.Chatmessage.chat_history_reply[] ReplyList;

    public chat_history_whole_reply() {
      clear();
    }

    public chat_history_whole_reply clear() {
      // Shares the zero-length array from chat_history_reply.emptyArray(), which mergeFrom
      // replaces rather than fills.
      ReplyList = ChatMessage.nano.Chatmessage.chat_history_reply.emptyArray();
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Writes each element separately and skips nulls, just as chat_history_reply.writeTo does,
      // so null replies disappear on a round trip.
      if (this.ReplyList != null && this.ReplyList.length > 0) {
        for (int i = 0; i < this.ReplyList.length; i++) {
          ChatMessage.nano.Chatmessage.chat_history_reply element = this.ReplyList[i];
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
      if (this.ReplyList != null && this.ReplyList.length > 0) {
        for (int i = 0; i < this.ReplyList.length; i++) {
          ChatMessage.nano.Chatmessage.chat_history_reply element = this.ReplyList[i];
          if (element != null) {
            size += com.google.protobuf.nano.CodedOutputByteBufferNano
                .computeMessageSize(1, element);
          }
        }
      }
      return size;
    }

    @Override
    public chat_history_whole_reply mergeFrom(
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
          // 10 is field 1 length-delimited (1 << 3 | 2). The run counting, copying and last-entry
          // handling match the MessageList case in chat_history_reply.
          case 10: {
            int arrayLength = com.google.protobuf.nano.WireFormatNano
                .getRepeatedFieldArrayLength(input, 10);
            int i = this.ReplyList == null ? 0 : this.ReplyList.length;
            ChatMessage.nano.Chatmessage.chat_history_reply[] newArray =
                new ChatMessage.nano.Chatmessage.chat_history_reply[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.ReplyList, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ChatMessage.nano.Chatmessage.chat_history_reply();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new ChatMessage.nano.Chatmessage.chat_history_reply();
            input.readMessage(newArray[i]);
            this.ReplyList = newArray;
            break;
          }
        }
      }
    }

    /**
     * Parses a full history payload. The nested replies and their messages are built by chained
     * readMessage calls, each confined to its own length prefix.
     */
    public static chat_history_whole_reply parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new chat_history_whole_reply(), data);
    }

    public static chat_history_whole_reply parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new chat_history_whole_reply().mergeFrom(input);
    }
  }
}
