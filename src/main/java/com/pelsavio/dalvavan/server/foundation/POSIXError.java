/*
 * Errors in the POSIX domain, with one shared constant per errno code from 0x1 to 0x83 plus two
 * aliases. Each constant is built through the constructor, so its Bundle holds the code under
 * "ErrorCode" and DOMAIN under "ErrorDomain"; ENOENT.toBundle() gives ErrorCode 2 and ErrorDomain
 * "NSPOSIXErrorDomain". Error.equals compares only code and domain, so new POSIXError(2), and even
 * new Error(2, POSIXError.DOMAIN), equal ENOENT. When one reaches CommandHandler.processRequest as
 * a throwable and matches neither the not-now nor the asynchronous error, it is kept as the result
 * error and its bundle ends up in the ErrorChain.
 */
package com.pelsavio.dalvavan.server.foundation;

/**
 * Adds nothing to Error but a constructor that fixes the domain; the code is the errno value
 * passed in.
 */
public class POSIXError extends Error {

	// must be initialized before the constants below use it
	public static String DOMAIN = "NSPOSIXErrorDomain";
	private static final long serialVersionUID = 1L;
	/**
	 * Each constant is a single mutable instance shared by every user, so setCode or setDomain on
	 * it changes it everywhere, alias fields included. Its stack trace is filled in once, when
	 * this class is initialized, not where it is thrown.
	 */
	public static POSIXError EPERM = new POSIXError(0x1);
	public static POSIXError ENOENT = new POSIXError(0x2);
	public static POSIXError ESRCH = new POSIXError(0x3);
	public static POSIXError EINTR = new POSIXError(0x4);
	public static POSIXError EIO = new POSIXError(0x5);
	public static POSIXError ENXIO = new POSIXError(0x6);
	public static POSIXError E2BIG = new POSIXError(0x7);
	public static POSIXError ENOEXEC = new POSIXError(0x8);
	public static POSIXError EBADF = new POSIXError(0x9);
	public static POSIXError ECHILD = new POSIXError(0xa);
	/**
	 * The same object is also reachable as EWOULDBLOCK below.
	 */
	public static POSIXError EAGAIN = new POSIXError(0xb);
	public static POSIXError ENOMEM = new POSIXError(0xc);
	public static POSIXError EACCES = new POSIXError(0xd);
	public static POSIXError EFAULT = new POSIXError(0xe);
	public static POSIXError ENOTBLK = new POSIXError(0xf);
	public static POSIXError EBUSY = new POSIXError(0x10);
	public static POSIXError EEXIST = new POSIXError(0x11);
	public static POSIXError EXDEV = new POSIXError(0x12);
	public static POSIXError ENODEV = new POSIXError(0x13);
	public static POSIXError ENOTDIR = new POSIXError(0x14);
	public static POSIXError EISDIR = new POSIXError(0x15);
	public static POSIXError EINVAL = new POSIXError(0x16);
	public static POSIXError ENFILE = new POSIXError(0x17);
	public static POSIXError EMFILE = new POSIXError(0x18);
	public static POSIXError ENOTTY = new POSIXError(0x19);
	public static POSIXError ETXTBSY = new POSIXError(0x1a);
	public static POSIXError EFBIG = new POSIXError(0x1b);
	public static POSIXError ENOSPC = new POSIXError(0x1c);
	public static POSIXError ESPIPE = new POSIXError(0x1d);
	public static POSIXError EROFS = new POSIXError(0x1e);
	public static POSIXError EMLINK = new POSIXError(0x1f);
	public static POSIXError EPIPE = new POSIXError(0x20);
	public static POSIXError EDOM = new POSIXError(0x21);
	public static POSIXError ERANGE = new POSIXError(0x22);
	/**
	 * The same object is also reachable as EDEADLOCK below.
	 */
	public static POSIXError EDEADLK = new POSIXError(0x23);
	public static POSIXError ENAMETOOLONG = new POSIXError(0x24);
	public static POSIXError ENOLCK = new POSIXError(0x25);
	public static POSIXError ENOSYS = new POSIXError(0x26);
	public static POSIXError ENOTEMPTY = new POSIXError(0x27);
	public static POSIXError ELOOP = new POSIXError(0x28);
	/**
	 * EWOULDBLOCK holds the same object as EAGAIN, so EWOULDBLOCK == EAGAIN is true and code 0x29
	 * gets no constant of its own.
	 */
	public static POSIXError EWOULDBLOCK = EAGAIN;
	/**
	 * Numbering resumes at 0x2a after the alias.
	 */
	public static POSIXError ENOMSG = new POSIXError(0x2a);
	public static POSIXError EIDRM = new POSIXError(0x2b);
	public static POSIXError ECHRNG = new POSIXError(0x2c);
	public static POSIXError EL2NSYNC = new POSIXError(0x2d);
	public static POSIXError EL3HLT = new POSIXError(0x2e);
	public static POSIXError EL3RST = new POSIXError(0x2f);
	public static POSIXError ELNRNG = new POSIXError(0x30);
	public static POSIXError EUNATCH = new POSIXError(0x31);
	public static POSIXError ENOCSI = new POSIXError(0x32);
	public static POSIXError EL2HLT = new POSIXError(0x33);
	public static POSIXError EBADE = new POSIXError(0x34);
	public static POSIXError EBADR = new POSIXError(0x35);
	public static POSIXError EXFULL = new POSIXError(0x36);
	public static POSIXError ENOANO = new POSIXError(0x37);
	public static POSIXError EBADRQC = new POSIXError(0x38);
	public static POSIXError EBADSLT = new POSIXError(0x39);
	/**
	 * Same object as EDEADLK, code 0x23; code 0x3a has no constant here.
	 */
	public static POSIXError EDEADLOCK = EDEADLK;
	public static POSIXError EBFONT = new POSIXError(0x3b);
	public static POSIXError ENOSTR = new POSIXError(0x3c);
	public static POSIXError ENODATA = new POSIXError(0x3d);
	public static POSIXError ETIME = new POSIXError(0x3e);
	public static POSIXError ENOSR = new POSIXError(0x3f);
	public static POSIXError ENONET = new POSIXError(0x40);
	public static POSIXError ENOPKG = new POSIXError(0x41);
	public static POSIXError EREMOTE = new POSIXError(0x42);
	public static POSIXError ENOLINK = new POSIXError(0x43);
	public static POSIXError EADV = new POSIXError(0x44);
	public static POSIXError ESRMNT = new POSIXError(0x45);
	public static POSIXError ECOMM = new POSIXError(0x46);
	public static POSIXError EPROTO = new POSIXError(0x47);
	public static POSIXError EMULTIHOP = new POSIXError(0x48);
	public static POSIXError EDOTDOT = new POSIXError(0x49);
	public static POSIXError EBADMSG = new POSIXError(0x4a);
	public static POSIXError EOVERFLOW = new POSIXError(0x4b);
	public static POSIXError ENOTUNIQ = new POSIXError(0x4c);
	public static POSIXError EBADFD = new POSIXError(0x4d);
	public static POSIXError EREMCHG = new POSIXError(0x4e);
	public static POSIXError ELIBACC = new POSIXError(0x4f);
	public static POSIXError ELIBBAD = new POSIXError(0x50);
	public static POSIXError ELIBSCN = new POSIXError(0x51);
	public static POSIXError ELIBMAX = new POSIXError(0x52);
	public static POSIXError ELIBEXEC = new POSIXError(0x53);
	public static POSIXError EILSEQ = new POSIXError(0x54);
	public static POSIXError ERESTART = new POSIXError(0x55);
	public static POSIXError ESTRPIPE = new POSIXError(0x56);
	public static POSIXError EUSERS = new POSIXError(0x57);
	public static POSIXError ENOTSOCK = new POSIXError(0x58);
	public static POSIXError EDESTADDRREQ = new POSIXError(0x59);
	public static POSIXError EMSGSIZE = new POSIXError(0x5a);
	public static POSIXError EPROTOTYPE = new POSIXError(0x5b);
	public static POSIXError ENOPROTOOPT = new POSIXError(0x5c);
	public static POSIXError EPROTONOSUPPORT = new POSIXError(0x5d);
	public static POSIXError ESOCKTNOSUPPORT = new POSIXError(0x5e);
	public static POSIXError EOPNOTSUPP = new POSIXError(0x5f);
	public static POSIXError EPFNOSUPPORT = new POSIXError(0x60);
	public static POSIXError EAFNOSUPPORT = new POSIXError(0x61);
	public static POSIXError EADDRINUSE = new POSIXError(0x62);
	public static POSIXError EADDRNOTAVAIL = new POSIXError(0x63);
	public static POSIXError ENETDOWN = new POSIXError(0x64);
	public static POSIXError ENETUNREACH = new POSIXError(0x65);
	public static POSIXError ENETRESET = new POSIXError(0x66);
	public static POSIXError ECONNABORTED = new POSIXError(0x67);
	public static POSIXError ECONNRESET = new POSIXError(0x68);
	public static POSIXError ENOBUFS = new POSIXError(0x69);
	public static POSIXError EISCONN = new POSIXError(0x6a);
	public static POSIXError ENOTCONN = new POSIXError(0x6b);
	public static POSIXError ESHUTDOWN = new POSIXError(0x6c);
	public static POSIXError ETOOMANYREFS = new POSIXError(0x6d);
	public static POSIXError ETIMEDOUT = new POSIXError(0x6e);
	public static POSIXError ECONNREFUSED = new POSIXError(0x6f);
	public static POSIXError EHOSTDOWN = new POSIXError(0x70);
	public static POSIXError EHOSTUNREACH = new POSIXError(0x71);
	public static POSIXError EALREADY = new POSIXError(0x72);
	public static POSIXError EINPROGRESS = new POSIXError(0x73);
	public static POSIXError ESTALE = new POSIXError(0x74);
	public static POSIXError EUCLEAN = new POSIXError(0x75);
	public static POSIXError ENOTNAM = new POSIXError(0x76);
	public static POSIXError ENAVAIL = new POSIXError(0x77);
	public static POSIXError EISNAM = new POSIXError(0x78);
	public static POSIXError EREMOTEIO = new POSIXError(0x79);
	public static POSIXError EDQUOT = new POSIXError(0x7a);
	public static POSIXError ENOMEDIUM = new POSIXError(0x7b);
	public static POSIXError EMEDIUMTYPE = new POSIXError(0x7c);
	public static POSIXError ECANCELED = new POSIXError(0x7d);
	public static POSIXError ENOKEY = new POSIXError(0x7e);
	public static POSIXError EKEYEXPIRED = new POSIXError(0x7f);
	public static POSIXError EKEYREVOKED = new POSIXError(0x80);
	public static POSIXError EKEYREJECTED = new POSIXError(0x81);
	public static POSIXError EOWNERDEAD = new POSIXError(0x82);
	/**
	 * The last code created is 0x83. A larger code has no constant but can still be built with the
	 * constructor.
	 */
	public static POSIXError ENOTRECOVERABLE = new POSIXError(0x83);
	
	/**
	 * Reads DOMAIN at construction time, so reassigning the non-final DOMAIN changes only errors
	 * created afterwards; the constants keep the value they were built with.
	 */
	public POSIXError(int errno) {
		super(errno, DOMAIN);
	}
}
