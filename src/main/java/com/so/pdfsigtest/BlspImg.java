/*
 * Declares a JNA binding to the native library "blspimg", loaded once through INSTANCE with the
 * stdcall calling convention. Each abstract method binds by its exact name to an exported native
 * function, and JNA converts the arguments: String becomes a NUL-terminated native string, boolean
 * a 32-bit int, byte[] a temporary native buffer, and WinNT.HANDLE a raw handle. The WebSigner
 * calls take an int id as their first argument. Most DA, DASO and plain iBLS calls take no id or
 * document argument, so whatever they act on is held inside the native library between calls.
 * Calls that return Pointer hand back native memory, and the caller reads it using a length the
 * call reports.
 */
package com.so.pdfsigtest;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface BlspImg extends StdCallLibrary {

	/**
	 * The library is loaded when the interface is first initialized. If the DLL cannot be found,
	 * that first access throws UnsatisfiedLinkError, and any later use of the interface fails with
	 * NoClassDefFoundError. The cast is needed because this loadLibrary overload returns Object.
	 */
	public static final BlspImg INSTANCE = (BlspImg) Native.loadLibrary("blspimg", BlspImg.class);

	/**
	 * Interface fields are implicitly public static final, so these int codes are compile-time
	 * constants that callers can use in switch cases or comparisons against the int results of the
	 * native calls.
	 */
	final static int FORM_FIELD_TYPE_UNKNOWN = 0;
	final static int FORM_FIELD_TYPE_TEXT = 1;
	final static int FORM_FIELD_TYPE_PUSHBUTTON = 2;
	final static int FORM_FIELD_TYPE_CHECKBOX = 3;
	final static int FORM_FIELD_TYPE_RADIOBUTTON = 4;
	final static int FORM_FIELD_TYPE_CHOICE = 5;
	final static int FORM_FIELD_TYPE_SIGNATURE = 6;
	/**
	 * 1005 lies outside the run 0 to 6 above, so code that checks a type by range, or switches
	 * only over 0 to 6, will not match this value.
	 */
	final static int FORM_FIELD_TYPE_LISTBOX = 1005;

	final static int FORM_FIELD_CHOICE_TYPE_LISTBOX = 1;
	final static int FORM_FIELD_CHOICE_TYPE_COMBOBOX = 2;

	/**
	 * These are four distinct ints, 1 to 4, and nothing in the interface ties them to a parameter.
	 * Callers pass one where a method takes a plain int index, such as boundIndex.
	 */
	final static int FORM_FIELD_BOUND_LEFT = 1;
	final static int FORM_FIELD_BOUND_TOP = 2;
	final static int FORM_FIELD_BOUND_WIDTH = 3;
	final static int FORM_FIELD_BOUND_HEIGHT = 4;

	final static String LICENSE_KEY = "YOUR_LICENSE_KEY";

	/**
	 * The int result is returned as is, with no Java-side check, so the caller must test it.
	 */
	public int iBLSUnlockKey(String key);

	/**
	 * JNA copies the returned NUL-terminated char pointer into a new Java String. A null native
	 * pointer arrives as a null String.
	 */
	public String iBLSGetDLLVersion();

	public int iBLSGetVersion();

	public int iBLS_WebSignerLogPath(String filename, int loglevel, int logger);

	public int iBLS_WebsignerGetLastError(int id);

	/**
	 * The returned int is the value passed as id to the other WebSigner calls. Nothing in Java
	 * checks that an id is valid before it is passed.
	 */
	public int iBLS_WebSignerCreate();

	public int iBLS_WebSignerSetAdobeContentSize(int id, int contentSize);

	public int iBLS_WebSignerCount();

	public int iBLS_WebSignerID(int index);

	public int iBLS_WebSignerGetDocumentStatus(int id);

	public int iBLS_WebSignerSetDocumentStatus(int id, int status);

	public int iBLS_WebSignerOpenPDF(int id, String fullname);

	public int iBLS_WebSignerSetLocation(int id, String text, int encrypt);

	public int iBLS_WebSignerSetReason(int id, String text, int encrypt);

	public int iBLS_WebSignerSetContactInfo(int id, String text, int encrypt);

	public int iBLS_WebSignerSetAlterFieldName(int id, String text, int encrypt);

	/**
	 * JNA passes a Java boolean as a 32-bit int, with true sent as 1 and false as 0.
	 */
	public int iBLS_WebSignerSetShowSigSubText(int id, boolean show);

	public int iBLS_WebSignerSetShowSigSubDate(int id, boolean show);

	public int iBLS_WebSignerSetShowSigSublocation(int id, boolean show);

	public int iBLS_WebSignerSetSigMisc(int id, String text, int encrypt);

	/**
	 * Native code receives only a pointer to the bytes of appearanceHexdata, which is why
	 * appearanceHexDataSize travels separately. JNA copies the array into native memory for the
	 * call and copies it back afterwards. The coordinates are passed as doubles, and hwnd may be
	 * null, in which case a NULL handle is sent.
	 */
	public int iBLS_WebSignerNewSigField(int id, String text, int pageNr, double left, double top, double width,
			double height, WinNT.HANDLE hwnd, byte appearanceHexdata[], int appearanceHexDataSize);

	public int iBLS_WebSignerFillSigField(int id, String text, WinNT.HANDLE hwnd, byte appearanceHexdata[],
			int appearanceHexDataSize);

	public int iBLS_WebSignerSetCurrentFieldName(int id, String text);

	/**
	 * The returned Pointer refers to native memory, and the callee writes its length into pLen. A
	 * caller reads pLen.getValue() bytes, for example through Pointer.getByteArray(0, len), before
	 * making any call that could release that memory.
	 */
	public Pointer iBLS_WebSignerGetADBEValue(int id, IntByReference pLen);

	/**
	 * Only the signer id is passed, so the memory released is identified by id and not by the
	 * Pointer the caller holds.
	 */
	public int iBLS_WebSignerDisposeADBEPointer(int id);

	/**
	 * The String is sent as a native char array, while len is an independent int. If the two
	 * disagree, the native side alone decides which one wins.
	 */
	public int iBLS_WebSignerSetADBEValue(int id, String adbeValue, int len);

	public Pointer iBLS_WebSignerGetSOValue(int id, IntByReference pLen);

	public int iBLS_WebSignerDisposeSOPointer(int id);

	public int iBLS_WebSignerSetSOValue(int id, byte sohexData[], int soHexDataSize);

	public int iBLS_WebSignerSetTimeStamp(int id, byte appearanceHexdata[], int appearanceHexDataSize);

	public int iBLS_WebSignerSetTimeStampDLL(int id);

	public int iBLS_WebSignerSavePDF(int id, String fullname);

	public int iBLS_WebSignerClose(int id);

	/**
	 * No id is returned or accepted here. The calls that follow without an id, such as page count
	 * and rendering, carry no handle that links them to this file.
	 */
	public int iBLSPDFOpen(String fullname);

	public boolean iBLSPDFClose();

	public int iBLSSaveToFile(String FullName);

	public int iBLS_DASaveChanged(String fullFilename);

	public int iBLS_DASOLockAllFields();

	public int iBLS_DASOUnLockAllFields();

	public int iBLSGetPageCount();

	/**
	 * The result is a raw GDI bitmap handle, not a Java image. Turning it into pixels needs Win32
	 * GDI calls outside this interface.
	 */
	public WinDef.HBITMAP iBLSGetPage(int pageNr, int nDPI);

	public int iBLS_DAAnalyseFormFields();

	public int iBLS_DAGetFormFieldCount();

	public int iBLS_DAGetFormFieldChildCount(int formFieldIndex);

	public int iBLS_DAGetFormFieldSubCount(int formFieldIndex);

	public int iBLS_DAGetFormFieldChoiceSubNameCount(int formFieldIndex);

	public int iBLS_DAFlattenFormField(int formFieldIndex);

	/**
	 * Same pattern as the other Pointer getters: the native side fills stringLen, and the Java
	 * caller must read exactly that many bytes from the returned pointer.
	 */
	public Pointer iBLS_DAGetFormFieldChoiceSubName(int formFieldIndex, int choiceSubIndex, IntByReference stringLen);

	public int iBLS_DASetFormFieldValue(int formFieldIndex, String formFieldValue, int encrypt);

	public int iBLS_DAGetFormFieldTabOrder(int formFieldIndex);

	public int iBLS_DAGetFormFieldChildTabOrder(int formFieldIndex, int childIndex);

	public int iBLS_DASetFormFieldchildValue(int formFieldIndex, int childIndex, String FormFieldValue, int encrypt);

	public int iBLS_DAUpdateAppearanceStream(int formFieldIndex, int childIndex);

	/**
	 * Unlike the neighbouring getters, this one takes an extra int encrypt, which is forwarded to
	 * the native call unchanged.
	 */
	public String iBLS_DAGetFormFieldSubName(int formFieldIndex, int subIndex, int encrypt);

	public String iBLS_DAGetFormFieldTitle(int formFieldIndex);

	public String iBLS_DAGetFormFieldChildTitle(int formFieldIndex, int childIndex);

	public String iBLS_DAGetFormFieldCaption(int formFieldIndex);

	public String iBLS_DAGetFormFieldChildCaption(int formFieldIndex, int childIndex);

	public int iBLS_DAGetFormFieldPage(int formFieldIndex);

	public int iBLS_DAGetFormFieldType(int formFieldIndex);

	public int iBLS_GetFormFieldMultiline(int formFieldIndex);

	public int iBLS_DAGetFormFieldChoiceType(int formFieldIndex);

	/**
	 * boundIndex is a plain int, so any value can be passed. The FORM_FIELD_BOUND_* constants are
	 * the named values defined alongside.
	 */
	public double iBLS_DAGetFormFieldBound(int formFieldIndex, int boundIndex);

	public double iBLS_DAGetFormFieldChildBound(int formFieldIndex, int childIndex, int boundIndex);

	public String iBLS_DAGetFormFieldDescription(int formFieldIndex);

	public String iBLS_DAGetFormFieldChildDescription(int formFieldIndex, int childIndex);

	public String iBLS_DAGetFormFieldValue(int formFieldIndex);

	public String iBLS_DAGetFormFieldChildValue(int formFieldIndex, int childIndex);

	public String iBLS_DAGetFormFieldDefaultValue(int formFieldIndex);

	public String iBLS_DAGetFormFieldChildDefaultValue(int formFieldIndex, int childIndex);

	public int iBLS_DAGetFormFieldVisible(int formFieldIndex);

	public int iBLS_DAGetFormFieldChildVisible(int formFieldIndex, int childIndex);

	public int iBLS_DAGetFormFieldPrintable(int formFieldIndex);

	public int iBLS_DAGetFormFieldChildPrintable(int formFieldIndex, int childIndex);

	public int iBLS_DAGetFormFieldReadOnly(int formFieldIndex);

	public int iBLS_DAGetFormFieldChildReadOnly(int formFieldIndex, int childIndex);

	public double iBLS_DAGetFormFieldTextSize(int formFieldIndex);

	public double iBLS_DAGetFormFieldChildTextSize(int formFieldIndex, int childIndex);

	public int iBLS_DAGetFormFieldMaxLen(int formFieldIndex);

	public String iBLS_DAGetFormFieldFontName(int formFieldIndex);

	public String iBLS_DAGetFormFieldChildFontName(int formFieldIndex, int childIndex);

	public int iBLS_DASetFormFieldBorderColorRGB(int formFieldIndex, double red, double green, double blue);

	public int iBLS_DASetFormFieldBackgroundColorRGB(int formFieldIndex, double red, double green, double blue);

	public int iBLS_DAIsSigFieldFilled(String text);

	/**
	 * A search call returns only an int status. The matches are then read through the count and
	 * by-index getters that follow, which take nothing that identifies the search, so any later
	 * search stands in the same native state.
	 */
	public int iBLSSearchTextDocPos(String text, String fontName, int startPageNr, int endPageNr, int fontSize,
			int option);

	public int iBLSFoundTextDocPosCount();

	public int iBLSFoundTextPageByID(int index);

	public String iBLSFoundTextTextByID(int index);

	/**
	 * corner is a free int with no constants defined for it in this interface.
	 */
	public double iBLSFoundTextPosByID(int index, int corner);

	public int iBLSFoundTextTextLength();

	public int iBLSFoundSymbolDocPosCount();

	public int iBLSFoundSymbolPageByID(int id);

	public double iBLSFoundSymbolPosByID(int id, int dir);

	public int iBLSSearchTextPDFDoc(String text, int isSimple, int bigLittle);

	public int iBLSSearchTextPDFCount();

	public int iBLSSearchTextPDFPage(int index);

	public String iBLSSearchTextPDFText(int index);

	public int iBLSSearchTextPDFTextLength();

	public double iBLSGetPageWidth(int page);

	public double iBLSGetPageHeight(int page);

	public int iBLS_DAGetOrigin();

	/**
	 * 初始化电子签名。 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignInit();

	/**
	 * 设置数字签名内容缓冲区大小。在调用iBLS_DASODigiSignOpenPDF之前调用iBLS_DASODigiSignInit和iBLS_DASODigiSignSetAdobeContentSize函数。
	 * 此缓冲区大小为签名大小的2~2.5倍以内且起码大于2000，足够2000空间存储。缓冲区大小必须是一个约定值：10000、15000、20000、25000、30000、35000、40000、45000、50000、55000、60000、65000、70000、75000、80000、85000、90000、95000。
	 *
	 * @param contentSize 缓冲区字节尺寸。
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetAdobeContentSize(int contentSize);

	/**
	 * 打开待签文档。
	 *
	 * @param fullFilename 待签pdf文档完整文件名（带路径）。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignOpenPDF(String fullFilename);

	/**
	 * 创建一个签名域，签名域坐标参照点为页面左下角。如果签名域已经存在，则为创建失败。
	 *
	 * @param text                  域名称。长度100以内。
	 * @param pageNr                页码，从1开始。
	 * @param left                  签名域左边界坐标，单位为x磅（1磅等于1/72英寸）。
	 * @param top                   签名域上边界坐标，单位为x磅（1磅等于1/72英寸）。
	 * @param width                 签名域宽度尺寸，单位为x磅（1磅等于1/72英寸）。
	 * @param height                签名域高度尺寸，单位为x磅（1磅等于1/72英寸）。
	 * @param hwnd                  父窗口句柄。
	 * @param appearanceHexdata     外观数据。
	 * @param appearanceHexDataSize 外观数据长度。
	 *
	 * @return 成功，返回0。失败，返回对应错误值。
	 */
	public int iBLS_DASOCreateNewSigField(String text, int pageNr, double left, double top, double width, double height,
			WinNT.HANDLE hwnd, byte[] appearanceHexdata, int appearanceHexDataSize);

	/**
	 * Without a function mapper, JNA binds each Java name literally. This A variant therefore
	 * resolves to a separate export of that exact name, even though its signature matches the
	 * unsuffixed method.
	 */
	public int iBLS_DASOCreateNewSigFieldA(String text, int pageNr, double left, double top, double width, double height,
			WinNT.HANDLE hwnd, byte[] appearanceHexdata, int appearanceHexDataSize);

	/**
	 * 填充签名域。
	 *
	 * @param text                  域名称。长度100以内。
	 * @param hwnd                  父窗口句柄。
	 * @param appearanceHexdata     外观数据。
	 * @param appearanceHexDataSize 外观数据长度。
	 *
	 * @return 成功，返回0。失败，返回对应错误值。
	 */
	public int iBLS_DASOFillSigField(String text, WinNT.HANDLE hwnd, byte[] appearanceHexdata, int appearanceHexDataSize);

	public int iBLS_DASOFillSigFieldA(String text, WinNT.HANDLE hwnd, byte[] appearanceHexdata, int appearanceHexDataSize);

	/**
	 * 获取私有区Datas属性字符串。
	 *
	 * @param pLen Datas属性字符串长度。
	 *
	 * @return 成功，返回Datas属性字符串。失败，返回空值。
	 */
	public Pointer iBLS_DASOGetADBEData(IntByReference pLen);

	/**
	 * 在签名验证后，调用使用。这时私有区Datas属性字符串为已知。当只读设置为True时，Datas不可设置。
	 *
	 * @param adbeData Datas属性字符串。其中的各个属性。
	 * @param len     Datas属性字符串长度。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASOSetADBEData(String adbeData, int len);

	/**
	 * 获取公有区SOData属性字符串。
	 *
	 * @param pLen SOData属性字符串长度。
	 *
	 * @return 数字签名提供的公有区数据。
	 */
	public Pointer iBLS_DASOGetSOValue(IntByReference pLen);

	/**
	 * 获取公有区SOData属性字符串。
	 *
	 * @return 数字签名提供的公有区数据。
	 */
	public Pointer iBLS_DASOGetSOValueA(int personid);

	/**
	 * 设置指定公有区的SOData属性字符串。
	 *
	 * @param sigFieldkeyValue     数字签名提供的公有区数据。
	 * @param sigFieldkeyValueSize 数字签名提供的公有区数据长度。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASOSetSOValue(String sigFieldkeyValue, int sigFieldkeyValueSize);

	public int iBLS_DASOSetSOValueA(String sigFieldkeyValue, int sigFieldkeyValueSize);

	/**
	 * 对待签PDF文档进行电子签名，并把当前文档保存到新文件。
	 *
	 * @param newFileFullname 保存新文件完整文件名（带路径）。
	 */
	public int iBLS_DASODigiSignSaveAndClose(String newFileFullname);

	public int iBLS_DASODigiSignSaveAndCloseA(String newFileFullname);

	/**
	 * 设置数字签名的地点说明信息。如果字符串全都是ANSI字符，可以直接赋值。否则可以利用一，二，三，四这4个参数。
	 * 这样，在加密发送到服务器端后，服务器解密时，将收到SignerId，用于查询真正的值。
	 *
	 * @param location 数字签名的地点说明信息。
	 * @param encrypt  用于获取SignerId的加密码。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetLocation(String location, int encrypt);

	public int iBLS_DASODigiSignSetLocationA(String location, int encrypt);

	/**
	 * 设置数字签名的签名理由。如果字符串全都是ANSI字符，可以直接赋值。否则可以利用一，二，三，四这4个参数。
	 * 这样，在加密发送到服务器端后，服务器解密时，将收到SignerId，用于查询真正的值。
	 *
	 * @param reason  数字签名的签名理由。
	 * @param encrypt 用于获取SignerId的加密码。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetReason(String reason, int encrypt);

	public int iBLS_DASODigiSignSetReasonA(String reason, int encrypt);

	/**
	 * 设置数字签名的联系信息。如果字符串全都是ANSI字符，可以直接赋值。否则可以利用一，二，三，四这4个参数。
	 * 这样，在加密发送到服务器端后，服务器解密时，将收到SignerId，用于查询真正的值。
	 *
	 * @param contactInfo 数字签名的联系信息。。
	 * @param encrypt     用于获取SignerId的加密码。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetContactInfo(String contactInfo, int encrypt);

	public int iBLS_DASODigiSignSetContactInfoA(String contactInfo, int encrypt);

	/**
	 * 设置数字签名的别名域名称。如果字符串全都是ANSI字符，可以直接赋值。否则可以利用一，二，三，四这4个参数。
	 * 这样，在加密发送到服务器端后，服务器解密时，将收到SignerId，用于查询真正的值。
	 *
	 * @param alterFieldName 数字签名的别名域名称。。
	 * @param encrypt        用于获取SignerId的加密码。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetAlternateFieldName(String alterFieldName, int encrypt);

	public int iBLS_DASODigiSignSetAlternateFieldNameA(String alterFieldName, int encrypt);

	/**
	 * 设置是否显示签名子项文本内容，默认为True，即显示。
	 *
	 * @param show True，显示签名子项文本内容。False，不显示。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetShowSigSubText(boolean show);

	/**
	 * 设置是否显示签名子项日期内容，默认为True，即显示。
	 *
	 * @param show True，显示签名子项日期内容。False，不显示。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetShowSigSubDate(boolean show);

	/**
	 * 设置是否显示签名子项地点内容，默认为True，即显示。
	 *
	 * @param show True，显示签名子项地点内容。False，不显示。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetShowSigSublocation(boolean show);

	/**
	 * 设置文档的Misc（自定义信息），主要和印章用时标相关，后端也可以用来上传附加信息。
	 * 如果字符串全都是ANSI字符，可以直接赋值。否则可以利用一，二，三，四这4个参数。
	 * 这样，在加密发送到服务器端后，服务器解密时，将收到SignerId，用于查询真正的值。
	 *
	 * @param misc           数字签名的Misc。
	 * @param encrypt        用于获取SignerId的加密码。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignSetSigMisc(String misc, int encrypt);

	public int iBLS_DASODigiSignSetSigMiscA(String misc, int encrypt);

	/**
	 * 创建一个新PDF文档，把现有的PDF文档的所有页面复制到新文档，并且可设置安全标志。不能用在已打开PDF文档上,
	 * 需要调用iBLS_DASODigiSignInit。
	 *
	 * @param oldFullname        现有PDF完整文件名（带路径）。
	 * @param newFullname        新PDF文档完整文件名（带路径）。
	 * @param password           如果需要加密，则提供密码。密码为空串，表示不加密。
	 * @param pdfSecurityOptions pdf安全选项。加密时可设置多选。0，表示可设置全部选项。4，表示禁止复制。8，表示禁止修改文档。16，表示禁止报表。
	 * 64，表示禁止插入，删除和旋转页面。128，表示禁止填充表单域。256，表示禁止提取辅助信息。1024，表示禁止设置文档注释。仅限RC4 40及128。
	 * 0，表示可设置全部选项。8，表示禁止修改文档。16，表示禁止报表。64，表示禁止插入，删除和旋转页面。128，表示禁止填充表单域。1024，表示禁止设置文档注释。仅限RC4
	 * 128和AES 128。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiSignCreateCopy(String oldFullname, String newFullname, String password,
			int pdfSecurityOptions);

	public int iBLS_WebSignerCreateCopy(int id, String oldFullname, String newFullname, String password,
			WinNT.HANDLE hwnd, int pdfSecurityOptions);

	/**
	 * 获取存储的生物数据长度。
	 */
	public int iBLS_DAGetBioDataLength();

	/**
	 * Unlike the WebSigner calls, this takes its id as a String. It returns a Pointer with no
	 * length out-parameter, so the byte count must come from elsewhere, such as
	 * iBLS_DAGetBioDataLength.
	 */
	public Pointer iBLS_DAGetBioData(String id);

	/**
	 * 初始化视图验证。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiVerifyInit();

	/**
	 * 打开待电子签名PDF文档。
	 *
	 * @param signedFullname 已电子签名pdf文档完整文件名（带路径）。
	 *
	 * @return 成功，返回IsSigned的值。失败，返回-1。0，尚未被数字签名。1，已被数字签名，但尚未验证。2，已被数字签名，验证已超过证书有效期。3，已被数字签名，已被证书冻结。4，已被数字签名。但验证失败。5，已被数字签名，证书已被篡改。6，已被数字签名，并被正确验证。
	 */
	public int iBLS_DASODigiVerifyOpen(String signedFullname);

	/**
	 * 关闭视图验证。
	 *
	 * @return 成功，返回0。失败，返回1。
	 */
	public int iBLS_DASODigiVerifyClose();

	/**
	 * Takes the field name, an int index and an outLen reference, which the native side fills with
	 * the length of the data at the returned pointer.
	 */
	public Pointer iBLS_DASODigiVerifyGetBioData(String signFieldName, int index, IntByReference outLen);
}
