/*
 * Gives JAXB a registry of factory methods for the report types in this package. The no-argument
 * methods return fresh, empty instances, and the two annotated methods wrap a request or a
 * response in a JAXBElement under its qualified root name.
 */
package at.grid.themis.special.wrw.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * These must match the namespace and name in the XmlElementDecl annotations below and in each
     * class's XmlRootElement.
     */
    private final static QName _CreateReportRequest_QNAME = new QName("http://www.wien.gv.at/befundung", "CreateReportRequest");
    private final static QName _CreateReportResponse_QNAME = new QName("http://www.wien.gv.at/befundung", "CreateReportResponse");
    
    public ObjectFactory() {
    	
    }

    public CreateReportResponse createCreateReportResponse() {
        return new CreateReportResponse();
    }

    public CreateReportRequest createCreateReportRequest() {
        return new CreateReportRequest();
    }

	public ReportHeader createReportHeader() {
		return new ReportHeader();
	}
	
	public ProcessingInfo createProcessingInfo() {
		return new ProcessingInfo();
	}

	public FloorInfo createFloorInfo() {
		return new FloorInfo();
	}
	
	public Attachments createAttachment() {
		return new Attachments();
	}
	
	public ReportPositions createReportPosition() {
		return new ReportPositions();
	}
	
	public AdditionalReferenceInfo createAdditionalReferenceInfo() {
		return new AdditionalReferenceInfo();
	}
	
	public AddressInfo createAddressInfo() {
		return new AddressInfo();
	}

    /**
     * Overloads the no-argument createCreateReportRequest; it wraps the given request with the
     * QName above so it can be marshalled wherever an explicit element name is needed.
     */
    @XmlElementDecl(namespace = "http://www.wien.gv.at/befundung", name = "CreateReportRequest")
    public JAXBElement<CreateReportRequest> createCreateReportRequest(CreateReportRequest value) {
        return new JAXBElement<CreateReportRequest>(_CreateReportRequest_QNAME, CreateReportRequest.class, null, value);
    }

    /**
     * Does the same wrapping for a response, using the response QName.
     */
    @XmlElementDecl(namespace = "http://www.wien.gv.at/befundung", name = "CreateReportResponse")
    public JAXBElement<CreateReportResponse> createCreateReportResponse(CreateReportResponse value) {
        return new JAXBElement<CreateReportResponse>(_CreateReportResponse_QNAME, CreateReportResponse.class, null, value);
    }

}
