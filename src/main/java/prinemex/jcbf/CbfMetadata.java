package prinemex.jcbf;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.metadata.IIOMetadata;

import org.w3c.dom.Node;

/**
 * Metadata of a CBF image: the identifier and data block name, the header
 * values that {@link CbfImageReader} recognizes and the header lines that it
 * does not, and the MIME mini-header values that describe the binary data. A
 * value that the file does not give is {@code null}, or 0 for the
 * {@code int} data values.
 * <p>
 * No metadata tree format is offered; the values are read through the getters.
 */
public class CbfMetadata extends IIOMetadata {
    /*
     * Fields.
     */

    private String identifier;
    private String dataBlockName;
    private String headerConvention;
    private String headerDetector;
    private Date headerDate;
    private float[] headerPixelSize;
    private String headerSensorType;
    private Float headerSensorThickness;
    private Float headerExposureTime;
    private Float headerExposurePeriod;
    private Float headerTau;
    private Integer headerCountCutoff;
    private Float headerThreshold;
    private String headerGainType;
    private Float headerGainVrf;
    private Integer headerNumExcludedPixels;
    private String headerExcludedPixels;
    private String headerFlatField;
    private String headerTrimDirectory;
    private String headerTrimFile;
    private String headerImagePath;
    private Float headerWavelength;
    private float[] headerEnergyRange;
    private Float headerDetectorDistance;
    private Float headerDetectorVOffset;
    private float[] headerBeamXY;
    private Float headerFlux;
    private String headerFluxString;
    private Float headerFilterTransmission;
    private Float headerStartAngle;
    private Float headerAngleIncrement;
    private Float headerDetector2Theta;
    private Float headerPolarization;
    private Float headerAlpha;
    private Float headerKappa;
    private Float headerPhi;
    private Float headerPhiIncrement;
    private Float headerChi;
    private Float headerChiIncrement;
    private Float headerOmega;
    private Float headerOmegaIncrement;
    private String headerOscillationAxis;
    private Integer headerNumOscillations;
    private Float headerStartPosition;
    private Float headerPositionIncrement;
    private Float headerShutterTime;
    private List<String> headerUnrecognizedLines;
    private CbfCompression dataCompression;
    private int dataSize;
    private int dataId;
    private CbfElementType dataElementType;
    private ByteOrder dataElementByteOrder;
    private byte[] dataMd5;
    private int dataNumElements;
    private int dataWidth;
    private int dataHeight;
    private int dataPadding;

    /*
     * Constructors.
     */

    CbfMetadata() {
        super(false, null, null, null, null);
    }

    /*
     * Public instance methods.
     */

    /**
     * Returns the identifier line, such as {@code "###CBF: VERSION 1.5"}.
     * 
     * @return value, or {@code null} if not given
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the data block name, the text after {@code data_}.
     * 
     * @return value, or {@code null} if not given
     */
    public String getDataBlockName() {
        return dataBlockName;
    }

    /**
     * Returns the header convention, such as {@code "PILATUS_1.2"}.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderConvention() {
        return headerConvention;
    }

    /**
     * Returns the {@code Detector} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderDetector() {
        return headerDetector;
    }

    /**
     * Returns the date header line, as a date.
     * 
     * @return value, or {@code null} if not given
     */
    public Date getHeaderDate() {
        return headerDate;
    }

    /**
     * Returns the {@code Pixel_size} header value: x and y, in meters.
     * 
     * @return value, or {@code null} if not given
     */
    public float[] getHeaderPixelSize() {
        return headerPixelSize;
    }

    /**
     * Returns the sensor type; {@code "Silicon"} when a {@code Silicon} header line is present.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderSensorType() {
        return headerSensorType;
    }

    /**
     * Returns the sensor thickness from the {@code Silicon} header line, in meters.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderSensorThickness() {
        return headerSensorThickness;
    }

    /**
     * Returns the {@code Exposure_time} header value, in seconds.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderExposureTime() {
        return headerExposureTime;
    }

    /**
     * Returns the {@code Exposure_period} header value, in seconds.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderExposurePeriod() {
        return headerExposurePeriod;
    }

    /**
     * Returns the {@code Tau} header value, in seconds.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderTau() {
        return headerTau;
    }

    /**
     * Returns the {@code Count_cutoff} header value, in counts.
     * 
     * @return value, or {@code null} if not given
     */
    public Integer getHeaderCountCutoff() {
        return headerCountCutoff;
    }

    /**
     * Returns the {@code Threshold_setting} header value, in eV.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderThreshold() {
        return headerThreshold;
    }

    /**
     * Returns the gain type of the {@code Gain_setting} header line.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderGainType() {
        return headerGainType;
    }

    /**
     * Returns the vrf of the {@code Gain_setting} header line.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderGainVrf() {
        return headerGainVrf;
    }

    /**
     * Returns the {@code N_excluded_pixels} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public Integer getHeaderNumExcludedPixels() {
        return headerNumExcludedPixels;
    }

    /**
     * Returns the {@code Excluded_pixels} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderExcludedPixels() {
        return headerExcludedPixels;
    }

    /**
     * Returns the {@code Flat_field} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderFlatField() {
        return headerFlatField;
    }

    /**
     * Returns the {@code Trim_directory} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderTrimDirectory() {
        return headerTrimDirectory;
    }

    /**
     * Returns the {@code Trim_file} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderTrimFile() {
        return headerTrimFile;
    }

    /**
     * Returns the {@code Image_path} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderImagePath() {
        return headerImagePath;
    }

    /**
     * Returns the {@code Wavelength} header value, in angstroms.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderWavelength() {
        return headerWavelength;
    }

    /**
     * Returns the {@code Energy_range} header value: low and high, in eV.
     * 
     * @return value, or {@code null} if not given
     */
    public float[] getHeaderEnergyRange() {
        return headerEnergyRange;
    }

    /**
     * Returns the {@code Detector_distance} header value, in meters.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderDetectorDistance() {
        return headerDetectorDistance;
    }

    /**
     * Returns the {@code Detector_Voffset} header value, in meters.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderDetectorVOffset() {
        return headerDetectorVOffset;
    }

    /**
     * Returns the {@code Beam_xy} header value: x and y, in pixels.
     * 
     * @return value, or {@code null} if not given
     */
    public float[] getHeaderBeamXY() {
        return headerBeamXY;
    }

    /**
     * Returns the {@code Flux} header value as a number.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderFlux() {
        return headerFlux;
    }

    /**
     * Returns the {@code Flux} header value as text.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderFluxString() {
        return headerFluxString;
    }

    /**
     * Returns the {@code Filter_transmission} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderFilterTransmission() {
        return headerFilterTransmission;
    }

    /**
     * Returns the {@code Start_angle} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderStartAngle() {
        return headerStartAngle;
    }

    /**
     * Returns the {@code Angle_increment} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderAngleIncrement() {
        return headerAngleIncrement;
    }

    /**
     * Returns the {@code Detector_2theta} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderDetector2Theta() {
        return headerDetector2Theta;
    }

    /**
     * Returns the {@code Polarization} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderPolarization() {
        return headerPolarization;
    }

    /**
     * Returns the {@code Alpha} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderAlpha() {
        return headerAlpha;
    }

    /**
     * Returns the {@code Kappa} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderKappa() {
        return headerKappa;
    }

    /**
     * Returns the {@code Phi} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderPhi() {
        return headerPhi;
    }

    /**
     * Returns the {@code Phi_increment} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderPhiIncrement() {
        return headerPhiIncrement;
    }

    /**
     * Returns the {@code Chi} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderChi() {
        return headerChi;
    }

    /**
     * Returns the {@code Chi_increment} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderChiIncrement() {
        return headerChiIncrement;
    }

    /**
     * Returns the {@code Omega} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderOmega() {
        return headerOmega;
    }

    /**
     * Returns the {@code Omega_increment} header value, in degrees.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderOmegaIncrement() {
        return headerOmegaIncrement;
    }

    /**
     * Returns the {@code Oscillation_axis} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public String getHeaderOscillationAxis() {
        return headerOscillationAxis;
    }

    /**
     * Returns the {@code N_oscillations} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public Integer getHeaderNumOscillations() {
        return headerNumOscillations;
    }

    /**
     * Returns the {@code Start_position} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderStartPosition() {
        return headerStartPosition;
    }

    /**
     * Returns the {@code Position_increment} header value.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderPositionIncrement() {
        return headerPositionIncrement;
    }

    /**
     * Returns the {@code Shutter_time} header value, in seconds.
     * 
     * @return value, or {@code null} if not given
     */
    public Float getHeaderShutterTime() {
        return headerShutterTime;
    }

    /**
     * Returns the header lines that were not recognized, in file order.
     * 
     * @return lines, or {@code null} if every line was recognized
     */
    public List<String> getHeaderUnrecognizedLines() {
        return headerUnrecognizedLines;
    }

    /**
     * Returns the compression of the data.
     * 
     * @return value, or {@code null} if not given
     */
    public CbfCompression getDataCompression() {
        return dataCompression;
    }

    /**
     * Returns the {@code X-Binary-Size} of the data, in bytes.
     * 
     * @return value, or 0 if not given
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * Returns the {@code X-Binary-ID} of the data.
     * 
     * @return value, or 0 if not given
     */
    public int getDataId() {
        return dataId;
    }

    /**
     * Returns the element type of the data.
     * 
     * @return value, or {@code null} if not given
     */
    public CbfElementType getDataElementType() {
        return dataElementType;
    }

    /**
     * Returns the byte order of the data elements.
     * 
     * @return value, or {@code null} if not given
     */
    public ByteOrder getDataElementByteOrder() {
        return dataElementByteOrder;
    }

    /**
     * Returns the MD5 digest of the data given by {@code Content-MD5}.
     * 
     * @return value, or {@code null} if not given
     */
    public byte[] getDataMd5() {
        return dataMd5;
    }

    /**
     * Returns the {@code X-Binary-Number-of-Elements} of the data.
     * 
     * @return value, or 0 if not given
     */
    public int getDataNumElements() {
        return dataNumElements;
    }

    /**
     * Returns the size of the fastest changing dimension, the image width.
     * 
     * @return value, or 0 if not given
     */
    public int getDataWidth() {
        return dataWidth;
    }

    /**
     * Returns the size of the second dimension, the image height.
     * 
     * @return value, or 0 if not given
     */
    public int getDataHeight() {
        return dataHeight;
    }

    /**
     * Returns the {@code X-Binary-Size-Padding} of the data, in bytes.
     * 
     * @return value, or 0 if not given
     */
    public int getDataPadding() {
        return dataPadding;
    }

    /**
     * Returns {@code true}: the values come from the file.
     * 
     * @return {@code true}
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Throws {@link IllegalArgumentException}: no tree format is offered.
     * 
     * @throws IllegalArgumentException
     *             always
     */
    @Override
    public Node getAsTree(String formatName) {
        throw new IllegalArgumentException("Unsupported format: "
                + formatName);
    }

    /**
     * Throws {@link IllegalStateException}: the metadata is read-only.
     * 
     * @throws IllegalStateException
     *             always
     */
    @Override
    public void mergeTree(String formatName, Node root) {
        throw new IllegalStateException("Read-only metadata");
    }

    /**
     * Throws {@link IllegalStateException}: the metadata is read-only.
     * 
     * @throws IllegalStateException
     *             always
     */
    @Override
    public void reset() {
        throw new IllegalStateException("Read-only metadata");
    }

    /*
     * Package-private instance methods; used by CbfImageReader.
     */

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void setDataBlockName(String dataBlockName) {
        this.dataBlockName = dataBlockName;
    }

    void setHeaderConvention(String headerConvention) {
        this.headerConvention = headerConvention;
    }

    void setHeaderDetector(String headerDetector) {
        this.headerDetector = headerDetector;
    }

    void setHeaderDate(Date headerDate) {
        this.headerDate = headerDate;
    }

    void setHeaderPixelSize(float[] headerPixelSize) {
        this.headerPixelSize = headerPixelSize;
    }

    void setHeaderSensorType(String headerSensorType) {
        this.headerSensorType = headerSensorType;
    }

    void setHeaderSensorThickness(Float headerSensorThickness) {
        this.headerSensorThickness = headerSensorThickness;
    }

    void setHeaderExposureTime(Float headerExposureTime) {
        this.headerExposureTime = headerExposureTime;
    }

    void setHeaderExposurePeriod(Float headerExposurePeriod) {
        this.headerExposurePeriod = headerExposurePeriod;
    }

    void setHeaderTau(Float headerTau) {
        this.headerTau = headerTau;
    }

    void setHeaderCountCutoff(Integer headerCountCutoff) {
        this.headerCountCutoff = headerCountCutoff;
    }

    void setHeaderThreshold(Float headerThreshold) {
        this.headerThreshold = headerThreshold;
    }

    void setHeaderGainType(String headerGainType) {
        this.headerGainType = headerGainType;
    }

    void setHeaderGainVrf(Float headerGainVrf) {
        this.headerGainVrf = headerGainVrf;
    }

    void setHeaderNumExcludedPixels(Integer headerNumExcludedPixels) {
        this.headerNumExcludedPixels = headerNumExcludedPixels;
    }

    void setHeaderExcludedPixels(String headerExcludedPixels) {
        this.headerExcludedPixels = headerExcludedPixels;
    }

    void setHeaderFlatField(String headerFlatField) {
        this.headerFlatField = headerFlatField;
    }

    void setHeaderTrimDirectory(String headerTrimDirectory) {
        this.headerTrimDirectory = headerTrimDirectory;
    }

    void setHeaderTrimFile(String headerTrimFile) {
        this.headerTrimFile = headerTrimFile;
    }

    void setHeaderImagePath(String headerImagePath) {
        this.headerImagePath = headerImagePath;
    }

    void setHeaderWavelength(Float headerWavelength) {
        this.headerWavelength = headerWavelength;
    }

    void setHeaderEnergyRange(float[] headerEnergyRange) {
        this.headerEnergyRange = headerEnergyRange;
    }

    void setHeaderDetectorDistance(Float headerDetectorDistance) {
        this.headerDetectorDistance = headerDetectorDistance;
    }

    void setHeaderDetectorVOffset(Float headerDetectorVOffset) {
        this.headerDetectorVOffset = headerDetectorVOffset;
    }

    void setHeaderBeamXY(float[] headerBeamXY) {
        this.headerBeamXY = headerBeamXY;
    }

    void setHeaderFlux(Float headerFlux) {
        this.headerFlux = headerFlux;
    }

    void setHeaderFluxString(String headerFluxString) {
        this.headerFluxString = headerFluxString;
    }

    void setHeaderFilterTransmission(Float headerFilterTransmission) {
        this.headerFilterTransmission = headerFilterTransmission;
    }

    void setHeaderStartAngle(Float headerStartAngle) {
        this.headerStartAngle = headerStartAngle;
    }

    void setHeaderAngleIncrement(Float headerAngleIncrement) {
        this.headerAngleIncrement = headerAngleIncrement;
    }

    void setHeaderDetector2Theta(Float headerDetector2Theta) {
        this.headerDetector2Theta = headerDetector2Theta;
    }

    void setHeaderPolarization(Float headerPolarization) {
        this.headerPolarization = headerPolarization;
    }

    void setHeaderAlpha(Float headerAlpha) {
        this.headerAlpha = headerAlpha;
    }

    void setHeaderKappa(Float headerKappa) {
        this.headerKappa = headerKappa;
    }

    void setHeaderPhi(Float headerPhi) {
        this.headerPhi = headerPhi;
    }

    void setHeaderPhiIncrement(Float headerPhiIncrement) {
        this.headerPhiIncrement = headerPhiIncrement;
    }

    void setHeaderChi(Float headerChi) {
        this.headerChi = headerChi;
    }

    void setHeaderChiIncrement(Float headerChiIncrement) {
        this.headerChiIncrement = headerChiIncrement;
    }

    void setHeaderOmega(Float headerOmega) {
        this.headerOmega = headerOmega;
    }

    void setHeaderOmegaIncrement(Float headerOmegaIncrement) {
        this.headerOmegaIncrement = headerOmegaIncrement;
    }

    void setHeaderOscillationAxis(String headerOscillationAxis) {
        this.headerOscillationAxis = headerOscillationAxis;
    }

    void setHeaderNumOscillations(Integer headerNumOscillations) {
        this.headerNumOscillations = headerNumOscillations;
    }

    void setHeaderStartPosition(Float headerStartPosition) {
        this.headerStartPosition = headerStartPosition;
    }

    void setHeaderPositionIncrement(Float headerPositionIncrement) {
        this.headerPositionIncrement = headerPositionIncrement;
    }

    void setHeaderShutterTime(Float headerShutterTime) {
        this.headerShutterTime = headerShutterTime;
    }

    void addHeaderUnrecognizedLine(String line) {
        if (headerUnrecognizedLines == null) {
            headerUnrecognizedLines = new ArrayList<String>();
        }
        headerUnrecognizedLines.add(line);
    }

    void setDataCompression(CbfCompression dataCompression) {
        this.dataCompression = dataCompression;
    }

    void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    void setDataId(int dataId) {
        this.dataId = dataId;
    }

    void setDataElementType(CbfElementType dataElementType) {
        this.dataElementType = dataElementType;
    }

    void setDataElementByteOrder(ByteOrder dataElementByteOrder) {
        this.dataElementByteOrder = dataElementByteOrder;
    }

    void setDataMd5(byte[] dataMd5) {
        this.dataMd5 = dataMd5;
    }

    void setDataNumElements(int dataNumElements) {
        this.dataNumElements = dataNumElements;
    }

    void setDataWidth(int dataWidth) {
        this.dataWidth = dataWidth;
    }

    void setDataHeight(int dataHeight) {
        this.dataHeight = dataHeight;
    }

    void setDataPadding(int dataPadding) {
        this.dataPadding = dataPadding;
    }
}
