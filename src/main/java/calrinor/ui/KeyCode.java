package calrinor.ui;

/**
 * Each constant carries three ints: its key code, a virtual key code, and a virtual key location.
 * Constants with a virtual code of 0xffff all have location 0x0. Every constant with a virtual
 * code other than 0xffff has a location of 0x1 or higher. In the location column, 0x2 marks
 * left-hand keys and 0x3 right-hand keys, for example LeftShift and RightShift. 0x4 marks the
 * numeric pad keys plus NumLock. Some virtual codes differ from the key code, for example Enter 13
 * to 10 and Delete 46 to 127. Keys that share one virtual code, such as Shift, LeftShift and
 * RightShift all using 16, are told apart only by location. Key codes are not unique: IMEKana and
 * IMEHangul share 21, and IMEHanja and IMEKanji share 25. Declaration order also differs from
 * numeric order in places, for example PrintScreen 44 before Execute 43.
 */
public enum KeyCode {
	/** No key handled */
	None(0, 0xffff, 0x0),

	/** LButton key */
	LButton(1, 0xffff, 0x0),

	/** RButton key */
	RButton(2, 0xffff, 0x0),

	/** ControlBreak key */
	ControlBreak(3, 0xffff, 0x0),

	/** MButton key */
	MButton(4, 0xffff, 0x0),

	/** XButton1 key */
	XButton1(5, 0xffff, 0x0),

	/** XButton2 key */
	XButton2(6, 0xffff, 0x0),

	/** BackSpace key */
	BackSpace(8, 8, 0x1),

	/** Tab key */
	Tab(9, 9, 0x1),

	/** Clear key */
	Clear(12, 12, 0x1),

	/** Enter key */
	Enter(13, 10, 0x1),

	/** Command key */
	Command(15, 0xffff, 0x0),

	/** Shift key */
	Shift(16, 16, 0x1),

	/** Control key */
	Control(17, 17, 0x1),

	/** Alternate key */
	Alternate(18, 18, 0x1),

	/** PauseBreak key */
	PauseBreak(19, 19, 0x1),

	/** CapsLock key */
	CapsLock(20, 20, 0x1),

	/** IMEKana key */
	IMEKana(21, 0xffff, 0x0),

	/** IMEHangul key */
	IMEHangul(21, 0xffff, 0x0),

	/** IMEJunja key */
	IMEJunja(23, 0xffff, 0x0),

	/** IMEFinal key */
	IMEFinal(24, 0xffff, 0x0),

	/** IMEHanja key */
	IMEHanja(25, 0xffff, 0x0),

	/** IMEKanji key */
	IMEKanji(25, 0xffff, 0x0),

	/** Escape key */
	Escape(27, 27, 0x1),

	/** IMEConvert key */
	IMEConvert(28, 0xffff, 0x0),

	/** IMENonConvert key */
	IMENonConvert(29, 0xffff, 0x0),

	/** IMEAccept key */
	IMEAccept(30, 0xffff, 0x0),

	/** IMEModeChange key */
	IMEModeChange(31, 0xffff, 0x0),

	/** Space key */
	Space(32, 32, 0x1),

	/** PageUp key */
	PageUp(33, 33, 0x1),

	/** PageDown key */
	PageDown(34, 34, 0x1),

	/** End key */
	End(35, 35, 0x1),

	/** Home key */
	Home(36, 36, 0x1),

	/** Left key */
	Left(37, 37, 0x1),

	/** Up key */
	Up(38, 38, 0x1),

	/** Right key */
	Right(39, 39, 0x1),

	/** Down key */
	Down(40, 40, 0x1),

	/** Select key */
	Select(41, 0xffff, 0x0),

	/** Print key */
	Print(42, 0xffff, 0x0),

	/** PrintScreen key */
	PrintScreen(44, 154, 0x1),

	/** Execute key */
	Execute(43, 0xffff, 0x0),

	/** Insert key */
	Insert(45, 155, 0x1),

	/** Delete key */
	Delete(46, 127, 0x1),

	/** Help key */
	Help(47, 156, 0x1),

	/** D0 key */
	Number0(48, 48, 0x1),

	/** D1 key */
	Number1(49, 49, 0x1),

	/** D2 key */
	Number2(50, 50, 0x1),

	/** D3 key */
	Number3(51, 51, 0x1),

	/** D4 key */
	Number4(52, 52, 0x1),

	/** D5 key */
	Number5(53, 53, 0x1),

	/** D6 key */
	Number6(54, 54, 0x1),

	/** D7 key */
	Number7(55, 55, 0x1),

	/** D8 key */
	Number8(56, 56, 0x1),

	/** D9 key */
	Number9(57, 57, 0x1),

	/** A key */
	A(65, 65, 0x1),

	/** B key */
	B(66, 66, 0x1),

	/** C key */
	C(67, 67, 0x1),

	/** D key */
	D(68, 68, 0x1),

	/** E key */
	E(69, 69, 0x1),

	/** F key */
	F(70, 70, 0x1),

	/** G key */
	G(71, 71, 0x1),

	/** H key */
	H(72, 72, 0x1),

	/** I key */
	I(73, 73, 0x1),

	/** J key */
	J(74, 74, 0x1),

	/** K key */
	K(75, 75, 0x1),

	/** L key */
	L(76, 76, 0x1),

	/** M key */
	M(77, 77, 0x1),

	/** N key */
	N(78, 78, 0x1),

	/** O key */
	O(79, 79, 0x1),

	/** P key */
	P(80, 80, 0x1),

	/** Q key */
	Q(81, 81, 0x1),

	/** R key */
	R(82, 82, 0x1),

	/** S key */
	S(83, 83, 0x1),

	/** T key */
	T(84, 84, 0x1),

	/** U key */
	U(85, 85, 0x1),

	/** V key */
	V(86, 86, 0x1),

	/** W key */
	W(87, 87, 0x1),

	/** X key */
	X(88, 88, 0x1),

	/** Y key */
	Y(89, 89, 0x1),

	/** Z key */
	Z(90, 90, 0x1),

	/** LeftWindows key */
	LeftWindows(91, 0x020C, 0x2),

	/** RightWindows key */
	RightWindows(92, 0x020C, 0x3),

	/** Applications key */
	Applications(93, 0xffff, 0x0),

	/** Sleep key */
	Sleep(95, 0xffff, 0x0),

	/** NumPad0 key */
	NumPad0(96, 96, 0x4),

	/** NumPad1 key */
	NumPad1(97, 97, 0x4),

	/** NumPad2 key */
	NumPad2(98, 98, 0x4),

	/** NumPad3 key */
	NumPad3(99, 99, 0x4),

	/** NumPad4 key */
	NumPad4(100, 100, 0x4),

	/** NumPad5 key */
	NumPad5(101, 101, 0x4),

	/** NumPad6 key */
	NumPad6(102, 102, 0x4),

	/** NumPad7 key */
	NumPad7(103, 103, 0x4),

	/** NumPad8 key */
	NumPad8(104, 104, 0x4),

	/** NumPad9 key */
	NumPad9(105, 105, 0x4),

	/** Multiply key */
	NumPadMultiply(106, 106, 0x4),

	/** Add key */
	NumPadAdd(107, 107, 0x4),

	/** Separator key */
	NumPadEnter(108, 10, 0x4),

	/** Subtract key */
	NumPadSubtract(109, 109, 0x4),

	/** Decimal key */
	NumPadDecimal(110, 110, 0x4),

	/** Divide key */
	NumPadDivide(111, 111, 0x4),

	/** F1 key */
	F1(112, 112, 0x1),

	/** F2 key */
	F2(113, 113, 0x1),

	/** F3 key */
	F3(114, 114, 0x1),

	/** F4 key */
	F4(115, 115, 0x1),

	/** F5 key */
	F5(116, 116, 0x1),

	/** F6 key */
	F6(117, 117, 0x1),

	/** F7 key */
	F7(118, 118, 0x1),

	/** F8 key */
	F8(119, 119, 0x1),

	/** F9 key */
	F9(120, 120, 0x1),

	/** F10 key */
	F10(121, 121, 0x1),

	/** F11 key */
	F11(122, 122, 0x1),

	/** F12 key */
	F12(123, 123, 0x1),

	/** F13 key */
	F13(124, 0xF000, 0x1),

	/** F14 key */
	F14(125, 0xF001, 0x1),

	/** F15 key */
	F15(126, 0xF002, 0x1),

	/** F20 key */
	F20(131, 0xF007, 0x1),

	/** F21 key */
	F21(132, 0xF008, 0x1),

	/** F22 key */
	F22(133, 0xF009, 0x1),

	/** F23 key */
	F23(134, 0xF00A, 0x1),

	/** F24 key */
	F24(135, 0xF00B, 0x1),

	/** NumLock key */
	NumLock(144, 144, 0x4),

	/** Scroll key */
	ScrollLock(145, 145, 0x1),

	/** LeftShift key */
	LeftShift(160, 16, 0x2),

	/** RightShift key */
	RightShift(161, 16, 0x3),

	/** LeftControl key */
	LeftControl(162, 17, 0x2),

	/** RightControl key */
	RightControl(163, 17, 0x3),

	/** LeftAlt key */
	LeftAlternate(164, 18, 0x2),

	/** RightAlt key */
	RightAlternate(165, 18, 0x3),

	/** BrowserBack key */
	BrowserBack(166, 0xffff, 0x0),

	/** BrowserForward key */
	BrowserForward(167, 0xffff, 0x0),

	/** BrowserRefresh key */
	BrowserRefresh(168, 0xffff, 0x0),

	/** BrowserStop key */
	BrowserStop(169, 0xffff, 0x0),

	/** BrowserSearch key */
	BrowserSearch(170, 0xffff, 0x0),

	/** BrowserFavorites key */
	BrowserFavorites(171, 0xffff, 0x0),

	/** BrowserHome key */
	BrowserHome(172, 0xffff, 0x0),

	/** VolumeMute key */
	VolumeMute(173, 0xffff, 0x0),

	/** VolumeDown key */
	VolumeDown(174, 0xffff, 0x0),

	/** VolumeUp key */
	VolumeUp(175, 0xffff, 0x0),

	/** MediaNextTrack key */
	MediaNext(176, 0xffff, 0x0),

	/** MediaPlayPause key */
	MediaPlayPause(179, 0xffff, 0x0),

	/** MediaPrevious key */
	MediaPrevious(177, 0xffff, 0x0),

	/** MediaStop key */
	MediaStop(178, 0xffff, 0x0),

	/** LaunchMail key */
	LaunchMail(180, 0xffff, 0x0),

	/** SelectMedia key */
	LaunchMedia(181, 0xffff, 0x0),

	/** LaunchApplication1 key */
	LaunchApp1(182, 0xffff, 0x0),

	/** LaunchApplication2 key */
	LaunchApp2(183, 0xffff, 0x0),

	/** The '=' key */
	Equal(187, 61, 0x1),

	/** The Semicolon key */
	SemiColon(186, 59, 0x1),

	/** The ',' key */
	Comma(188, 44, 0x1),

	/** The '-' key */
	Minus(189, 45, 0x1),

	/** The '.' key */
	Period(190, 46, 0x1),

	/** The '/' key */
	Slash(191, 47, 0x1),

	/** The '`' key */
	BackQuote(192, 192, 0x1),

	/** The '[' key */
	LeftBracket(219, 91, 0x1),

	/** The '\' key */
	BackSlash(220, 92, 0x1),

	/** The ']' key */
	RightBracket(221, 93, 0x1),

	/** The ''' key */
	Quote(222, 222, 0x1),

	/** The IME special process key. */
	IMEProcess(229, 0xffff, 0x0),

	/** A special key masking the real key being sent.*/
	Packet(231, 0xffff, 0x0),

	/** Attn key */
	Attention(246, 0xffff, 0x0),

	/** CrSel key */
	CrSel(247, 0xffff, 0x0),

	/** ExSel key */
	ExSel(248, 0xffff, 0x0),

	/** EraseEOF key */
	EraseEOF(249, 0xffff, 0x0),

	/** Play key */
	Play(250, 0xffff, 0x0),

	/** Zoom key */
	Zoom(251, 0xffff, 0x0),

	/** PA-1 key */
	Pa1(253, 0xffff, 0x0);

	private final int keyCode;
	private final int virtualKeyCode;
	private final int virtualKeyLocation;

	private KeyCode(int keyCode, int virtualKeyCode, int virtualKeyLocation) {
		this.keyCode = keyCode;
		this.virtualKeyCode = virtualKeyCode;
		this.virtualKeyLocation = virtualKeyLocation;
	}

	public int getKeyCode(){
		return keyCode;
	}

	public int getVirtualKeyCode(){
		return virtualKeyCode;
	}

	public int getVirtualKeyLocation(){
		return virtualKeyLocation;
	}

	/**
	 * Linear search in declaration order. When two constants share a key code, the first declared
	 * wins: 21 returns IMEKana and 25 returns IMEHanja. Any code not listed, such as 7 or 255,
	 * returns None rather than null.
	 */
	public static KeyCode keyCodeFromInt(int keyCode){
		KeyCode code = None;
		for(KeyCode key : KeyCode.values()){
			if(key.keyCode == keyCode){
				code = key;
				break;
			}
		}
		return code;
	}
}
