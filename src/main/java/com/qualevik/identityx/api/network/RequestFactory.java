/*
 * Builds the web-service request objects a biometric identity client sends, one per numeric
 * operation code. A factory comes from newInstance and holds two gateway strings that the setters
 * fill in. newRequest picks a case by operation code and returns an anonymous WebServiceRequest.
 * Each one gets the device gateway and a service operation name, and its onWriteBody writes fields
 * taken from an IXBiometrics object in a fixed order. newCertificateRequest instead targets the
 * authentication gateway and overrides write itself. Set the gateways before creating requests,
 * because each request gets the gateway value held at that moment.
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXBiometrics;

import java.io.IOException;
import java.io.OutputStream;

public class RequestFactory {

	/**
	 * Operation codes run consecutively from 0x00 to 0x18. GET_CERTIFICATE (0x0A) has no case in
	 * newRequest, so passing it there returns null; certificate requests come from
	 * newCertificateRequest.
	 */
	public static final int GET_DEVICE_STATUS = 0x00;
	public static final int VERIFY_FACE_QUALITY = 0x01;
	public static final int VERIFY_PALM_QUALITY = 0x02;
	public static final int VERIFY_FACE_LIVENESS = 0x03;
	public static final int VERIFY_VOICE_LIVENESS = 0x04;
	public static final int GET_TRANSACTIONS = 0x05;
	public static final int GET_SPONSORSHIPS = 0x06;
	public static final int COMMIT = 0x07;
	public static final int DECLINE = 0x08;
	public static final int ENROLL = 0x09;
	public static final int GET_CERTIFICATE = 0x0A;
	public static final int VERIFY_SPONSORSHIP = 0x0B;
	public static final int VERIFY_USERID = 0x0C;
	public static final int GET_KEYS = 0x0D;
	public static final int VERIFY_IDENTITY = 0x0E;
	public static final int UPDATE = 0x0F;
	public static final int GET_DEVICES = 0x10;
	public static final int GET_DEVICE_CODE = 0x11;
	public static final int UPDATE_DEVICE = 0x12;
	public static final int DATA_BLOCK = 0x13;
	public static final int GET_TRANSACTION_BYID = 0x14;
	public static final int INIT_TRANSACTION = 0x15;
	public static final int GET_PROVIDERS = 0x16;
	public static final int UAP_TRANSACTION_DATA_BLOCK = 0x17;
	public static final int UAP_DATA_BLOCK = 0x18;

	/**
	 * newInstance accepts a protocol value, but it builds the same kind of factory for any value,
	 * including ones other than this constant.
	 */
	public static final int PROTOCOL_SOAP = 0x00;
	
	/**
	 * Starts as null and stays null until setDeviceGateway is called; every request built by
	 * newRequest gets this value at construction.
	 */
	private String m_deviceGateway;
	/**
	 * Only newCertificateRequest reads this; it is also null until setAuthenticationGateway runs.
	 */
	private String m_authGateway;
	
	/**
	 * Private, so instances can only be obtained through newInstance.
	 */
	private RequestFactory( ) {
	}
	
	/**
	 * The protocol argument is not read, so every call returns a new factory with both gateways
	 * unset.
	 */
	public static RequestFactory newInstance( int protocol ) {
		return new RequestFactory( );
	}
	
	public String getAuthenticationGateway( ) {
		return m_authGateway;
	}
	
	public String getDeviceGateway( ) {
		return m_deviceGateway;
	}
	
	/**
	 * Overrides write rather than onWriteBody, and does not call super.write, so
	 * writeCertificateRequest alone produces the whole output. csr and deviceCode are captured by
	 * the anonymous class and used only when write is called, not now.
	 */
	public Request newCertificateRequest( final byte[ ] csr, final String deviceCode ) {
		return new WebServiceRequest( m_authGateway, "Certificate" ) {
			@Override
			public void write( OutputStream os ) throws IOException {
				writeCertificateRequest( os, csr, deviceCode );
			}
		};
	}
	
	/**
	 * Returns null for any code without a case, such as GET_CERTIFICATE or a value above 0x18, so
	 * callers must check the result. The biometrics reference is captured, and its getters run
	 * only when the body is written. A change to the object between creating and sending a request
	 * therefore shows up in the output.
	 */
	public Request newRequest( final int operation, final IXBiometrics biometrics ) {
		// Remains null when the switch falls to default.
		Request request = null;
		
		switch( operation ) {
		case GET_DEVICE_STATUS:
			// The smallest device-status body has the user fields followed by the device code. The
			// device code is taken from getAuthenticationCode.
			request = new WebServiceRequest( m_deviceGateway, "CheckDeviceStatus" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeDeviceCode( os, biometrics.getAuthenticationCode( ) );
				}
			};
			break;
		case VERIFY_FACE_QUALITY:
			// Some cases pass true as a third constructor argument; the rest, like
			// CheckDeviceStatus and ListTransaction, use the two-argument form.
			request = new WebServiceRequest( m_deviceGateway, "CheckFaceQuality", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					// The transaction header here carries three IDs. VerifyIdentity, the
					// data-block cases and InitTransaction also append getPolicyID as a fourth.
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					// Passes 0 to getFaceData. VerifyFace calls the no-argument getFaceData, and
					// the voice cases likewise mix getVoiceData(0) with getVoiceData().
					writeFaceData( os, biometrics.getFaceData( 0 ) );
				}
			};
			break;
		case VERIFY_PALM_QUALITY:
			request = new WebServiceRequest( m_deviceGateway, "CheckPalmQuality", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writePalmData( os, biometrics.getPalmData( 0 ) );
				}
			};
			break;
		case VERIFY_FACE_LIVENESS:
			request = new WebServiceRequest( m_deviceGateway, "VerifyFace", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					// Unlike the quality checks, the liveness body adds user data between the
					// transaction header and the biometric payload.
					writeFaceLivenessData( os, biometrics.getFaceData( ) );
				}
			};
			break;
		case VERIFY_VOICE_LIVENESS:
			request = new WebServiceRequest( m_deviceGateway, "CheckVoiceLiveness", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeVoiceLivenessData( os, biometrics.getVoiceData( ) );
				}
			};
			break;
		case GET_TRANSACTIONS:
			request = new WebServiceRequest( m_deviceGateway, "ListTransaction" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		case GET_SPONSORSHIPS:
			request = new WebServiceRequest( m_deviceGateway, "ListSponsorship" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		// Hands the whole biometrics object to writeUpdateDevice, so what gets written for the
		// device is decided there, not here.
		case UPDATE_DEVICE:
			request = new WebServiceRequest( m_deviceGateway, "UpdateDeviceInfo" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeUpdateDevice( os, biometrics);
				}
			};
			break;
		case COMMIT:
			// COMMIT maps to the VerifyTransaction operation. Its body writes the transaction
			// header, user data, PIN, voice, video and script result, in that order.
			request = new WebServiceRequest( m_deviceGateway, "VerifyTransaction", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writePin( os, biometrics.getPIN() );
					writeVoiceData( os, biometrics.getVoiceData( 0 ) );
					writeVideoData( os, biometrics.getVideo( ) );
					writeScriptResult( os, biometrics );
				}
			};
			break;
		case DECLINE:
			// DECLINE writes no biometric data. After the transaction and user fields it writes
			// only the boolean from isFraud.
			request = new WebServiceRequest( m_deviceGateway, "DeclineTransaction" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeFraudFlag(os, biometrics.isFraud());
				}
			};
			break;
		case ENROLL:
			// Enrollment has no transaction header. The authentication code is written as enroll
			// data, followed by both the PIN and the duress PIN and then the face, palm and voice
			// samples.
			request = new WebServiceRequest( m_deviceGateway, "EnrollProfile", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeEnrollData( os, biometrics.getAuthenticationCode( ) );
					writePin( os, biometrics.getPIN() );
					writeDuressPin( os, biometrics.getDuressPIN() );
					writeFaceData( os, biometrics.getFaceData( 0 ) );
					writePalmData( os, biometrics.getPalmData( 0 ) );
					writeVoiceData( os, biometrics.getVoiceData( ) );
					writeScriptResult( os, biometrics );
				}
			};
			break;
		case VERIFY_SPONSORSHIP:
			// The transaction ID appears twice in this body: once in the transaction header, and
			// again paired with the authentication code in the sponsorship data.
			request = new WebServiceRequest( m_deviceGateway, "ValidateSponsorshipCode" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeSponsorshipData( os, biometrics.getTransactionID( ), biometrics.getAuthenticationCode( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		case VERIFY_USERID:
			request = new WebServiceRequest( m_deviceGateway, "CheckProfileStatus" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		case UPDATE:
			// Uses the writeUpdate variants for face, palm and voice rather than the plain
			// writers. It then sends the authentication code through writeTokenData, not
			// writeDeviceCode or writeEnrollData.
			request = new WebServiceRequest( m_deviceGateway, "UpdateProfileDetails", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writePin( os, biometrics.getPIN() );
					writeDuressPin( os, biometrics.getDuressPIN() );
					writeUpdateFaceData( os, biometrics.getFaceData( 0 ) );
					writeUpdatePalmData( os, biometrics.getPalmData( 0 ) );
					writeUpdateVoiceData( os, biometrics.getVoiceData( ) );
					writeTokenData( os, biometrics.getAuthenticationCode( ) );
					writeScriptResult( os, biometrics );
				}
			};
			break;
		case GET_DEVICES:
			request = new WebServiceRequest( m_deviceGateway, "ListDevices" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		case GET_DEVICE_CODE:
			request = new WebServiceRequest( m_deviceGateway, "SponsorDeviceForProfile" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		case VERIFY_IDENTITY:
			// Carries the four-ID header with the policy ID, then PIN, face, palm, voice and
			// video, and ends with the script result like COMMIT.
			request = new WebServiceRequest( m_deviceGateway, "VerifyIdentity", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID(), biometrics.getPolicyID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writePin( os, biometrics.getPIN() );
					writeFaceData( os, biometrics.getFaceData( 0 ) );
					writePalmData( os, biometrics.getPalmData( 0 ) );
					writeVoiceData( os, biometrics.getVoiceData( 0 ) );
					writeVideoData( os, biometrics.getVideo( ));
					writeScriptResult( os, biometrics );
				}
			};
			break;
		case GET_KEYS:
			request = new WebServiceRequest( m_deviceGateway, "RefreshKeys" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		
		// DATA_BLOCK and UAP_TRANSACTION_DATA_BLOCK both name ProcessTransactionDataBlock and
		// write the same header and user data. They differ only in the last field: this one calls
		// writeScriptDataChunk, the other writeScriptResult.
		case DATA_BLOCK:
			request = new WebServiceRequest( m_deviceGateway, "ProcessTransactionDataBlock", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID(), biometrics.getPolicyID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeScriptDataChunk( os, biometrics );
				}
			};
			break;
			
			
		case UAP_TRANSACTION_DATA_BLOCK:
			request = new WebServiceRequest( m_deviceGateway, "ProcessTransactionDataBlock", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID(), biometrics.getPolicyID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeScriptResult( os, biometrics );
				}
			};
			break;
			
		case UAP_DATA_BLOCK:
			// Writes exactly the same body as UAP_TRANSACTION_DATA_BLOCK; only the operation name,
			// ProcessData, differs.
			request = new WebServiceRequest( m_deviceGateway, "ProcessData", true ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID(), biometrics.getPolicyID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
					writeScriptResult(os, biometrics);
				}
			};
			break;
		
		case GET_TRANSACTION_BYID:
			// Looks a transaction up with the three-ID header. InitTransaction, below, sends the
			// same fields plus the policy ID.
			request = new WebServiceRequest( m_deviceGateway, "GetTransaction" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
			
		case INIT_TRANSACTION:
			request = new WebServiceRequest( m_deviceGateway, "InitTransaction" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeTransactionData( os, biometrics.getTransactionID( ), biometrics.getProviderID( ), biometrics.getCustomerID(), biometrics.getPolicyID( ) );
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		case GET_PROVIDERS:
			// ListServiceProviders, like ListDevices, RefreshKeys and the other listing
			// operations, sends only user ID, latitude and longitude.
			request = new WebServiceRequest( m_deviceGateway, "ListServiceProviders" ) {
				@Override
				protected void onWriteBody( OutputStream os ) throws IOException {
					writeUserData( os, biometrics.getUserID( ), biometrics.getLatitude( ), biometrics.getLongitude( ) );
				}
			};
			break;
		
		// Reached by GET_CERTIFICATE and by any undefined code, leaving request null.
		default:
			break;
		}
		
		return request;
	}

	/**
	 * Affects only certificate requests created after this call; ones already built keep the
	 * gateway they were given.
	 */
	public void setAuthenticationGateway( final String gateway ) {
		m_authGateway = gateway;
	}
	
	/**
	 * Affects only requests created after this call; a request already returned by newRequest
	 * keeps the gateway value it got at construction.
	 */
	public void setDeviceGateway( final String gateway ) {
		m_deviceGateway = gateway;
	}
}
