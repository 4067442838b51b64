/*
 * Lists the outcomes that a web service task, or an offline step standing in for one, hands to the
 * result handler. The trailing number on each line is the constant's ordinal and must stay equal
 * to its position, because a case compares that number and not the name.
 */
package com.evberel.enums;

/**
 * The outcome of a web service task. ConfigChangeAwareAsyncTaskHandler switches on the ordinal of
 * these constants, so their order is fixed: 0 a page image received, 1 workstep information,
 * 2 original workstep configuration, 3 the page image ids, 5/6 a file chunk (to keep / ready to
 * send), 18 envelope content, 47/49/54/57/58/59 web service errors (generic, wrong result,
 * unknown, file chunk, document content, out of memory), 48/72 network errors (generic, no
 * internet connection) and 61 the server refused the credentials. Add new constants at the end.
 */
public enum WebServiceResult
{
	SinglePagePNG_v1,                                 // 0
	WorkstepInformation_v1,                           // 1
	OriginalWorkstepConfiguration_v1,                 // 2
	WorkstepDocumentImages_v1,                        // 3
	WorkstepDocumentCreatedFromTemplate,              // 4
	/**
	 * Each Ready2Send constant directly follows its plain one (5 and 6, 7 and 8, 18 and 19). A
	 * constant put between them would shift every later ordinal by one.
	 */
	FileWithIdChunk_v3,                               // 5
	FileWithIdChunk_v3_Ready2Send,                    // 6
	DocumentContent_v3,                               // 7
	DocumentContent_v3Ready2Send,                     // 8
	/**
	 * offlineSign in SignHandler reports an offline signature with this constant through
	 * handleAsyncTaskResult, so a signature stored offline and one signed on the server end in the
	 * same result handling.
	 */
	SignedWorkstepDocument_v1,                        // 9
	FinishedWorkstep_v1,                              // 10
	RejectedWorkstep_v1,                              // 11
	UndoneLastAction_v1,                              // 12
	AttachmentToWorkstepDocument_v1Added,             // 13
	DocumentToWorkstepDocument_v1Appended,            // 14
	TypewriterAnnotations_v1Added,                    // 15
	FreeHandAnnotations_v1Added,                      // 16
	FilledFormsGroup_v1,                              // 17
	EnvelopeContent_v3,                               // 18
	EnvelopeContent_v3Ready2Send,                     // 19
	ConfirmReadingResult_v1,                          // 20
	AddPictureAnnotation_v1_Result,                   // 21
	RotateWorkstepDocumentPages_v1_Result,            // 22
	ReadAgreement_v1_Result,                          // 23
	IsPasswordRequired_v2_Result,                     // 24
	AdhocWorkstepCreated,                             // 25
	WorkstepAdobeCreated,                             // 26
	OfflineWorkstepsSynced,                           // 27
	LicenseConfigurationProcessed,                    // 28
	GetLicenseDetailsForUserProcessed,                // 29
	WorkstepDocumentChanged,                          // 30
	ReportAdded,                                      // 31
	WorkstepDocumentFinishingNotCompleted_v1,         // 32
	/**
	 * Ordinal 33 is a general success. From 34 onwards most names carry Error or Exception, with
	 * bio and profile outcomes at 62 to 69.
	 */
	WebService_Success_Result,                        // 33
	WorkstepInformation_v1_Error,                     // 34
	OriginalWorkstepConfiguration_v1_Error,           // 35
	WorkstepDocumentImages_v1_Error,                  // 36
	InvalidWorkstepInformation_Error,                 // 37
	UnsupportedWorkstepInformation_Error,             // 38
	SignedWorkstepDocument_v1Error,                   // 39
	IsPasswordRequired_v2_Error,                      // 40
	ReadPasswordRequiredError,                        // 41
	BadPasswordException,                             // 42
	MidAir_Collision_Error,                           // 43
	TransactionCode_Error,                            // 44
	TransactionCodeRemoteSignatur_Error,              // 45
	BioVerification_Error,                            // 46
	WebService_Generic_Error,                         // 47
	Network_Generic_Error,                            // 48
	WebService_Wrong_Result_Error,                    // 49
	CreateNewWorkstepReport_v1_Error,                 // 50
	GetNotYetSyncedAttachementWorkstepsList_v1_Error, // 51
	MalformedURLError,                                // 52
	WrongUserCredentialsWithScanAlert_Error,          // 53
	WebService_Unknown_Error,                         // 54
	WebService_Server_Error,                          // 55
	Authentication_Error,                             // 56
	FileWithIdChunk_v3_Error,                         // 57
	DocumentContent_v3_Error,                         // 58
	/**
	 * Ordinal 59. OutOfMemory_Error below is a different constant with ordinal 60, so the two
	 * reach different cases.
	 */
	OutOfMemoryError,                                 // 59
	OutOfMemory_Error,                                // 60
	/**
	 * Ordinal 61 is distinct from Authentication_Error at 56. Only 61 is the case named for
	 * credentials the server refused.
	 */
	ServerAuthentication_Error,                       // 61
	DeviceProfileAlreadyEnrolled,                     // 62
	BioUserUnknown,                                   // 63
	BioUserInactive,                                  // 64
	ProfileUnknown,                                   // 65
	ProfileNotActive,                                 // 66
	NoProfileToCompare,                               // 67
	SignaturePlausibilityCheckFailed,                 // 68
	EncryptedSignatureDataDecryptionFailed,           // 69
	WebService_Network_Error,                         // 70
	WebService_Connection_Error,                      // 71
	/**
	 * Ordinal 72. WebService_Network_Error (70) and WebService_Connection_Error (71) are separate
	 * constants with their own ordinals.
	 */
	NoInternetConnection,                             // 72
	WebService_Aborted_Error,                         // 73
	WebService_Retouching_Timeout_Error,              // 74
	WebService_Cant_Start_PDFRetouching_Error,        // 75
	WebService_Companyname_Invalid_Error,             // 76
	WebService_Required_Parameter_Missing_Error,      // 77
	/**
	 * This is the last constant, ordinal 78. A new constant goes after it, with 79 in its trailing
	 * comment, so no earlier ordinal moves.
	 */
	PdfLoadedAndWorkstepCreated                       // 78
}
