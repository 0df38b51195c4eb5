/*
 * signPdf is the only entry point. It creates a temp file, has sign write the signed PDF into it,
 * uploads that file through FileOSS under the name signId_signerId.pdf, and deletes the temp file
 * in a finally block. Each call to sign makes a new 2048-bit RSA key pair and a one-year
 * self-signed certificate, so no key is reused between signings. The signer's position and seal
 * size arrive in front-end units and are converted to PDF points by the ratio of the page's media
 * box to contentWidth and contentHeight.
 */
package org.jeecg.modules.seal.utils.DigitalCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jeecg.modules.seal.config.ResponseResult;
import org.jeecg.modules.seal.entity.SealSigner;
import org.jeecg.modules.seal.utils.FileOSS;

/**
 * Signs a document for a signer: a key and a self-signed certificate are made for the signer, the
 * seal image is the appearance of a detached PKCS#7 signature at the signer's position, added as an
 * incremental update so that earlier signers' signatures stay valid. The signed file goes to the
 * bucket; the result is its address.
 */
public final class KeyStoreGenerate {

    /**
     * Used both by the CMS content signer and to self-sign the certificate.
     */
    private static final String ALGORITHM = "SHA256withRSA";

    private KeyStoreGenerate() {
    }

    /**
     * Any failure in signing or upload propagates as an exception, and no error result is built
     * here; on success the result holds whatever fileUploadOss returns.
     */
    public static ResponseResult<Object> signPdf(String pdfPath, String sealPath, SealSigner signer) throws Exception {
        File signed = File.createTempFile("signed-", ".pdf");
        try {
            sign(pdfPath, sealPath, signer, signed);
            return ResponseResult.getSuccessResult(FileOSS.fileUploadOss(signed, signer.getSignerSignId() + "_" + signer.getSignerId() + ".pdf"));
        } finally {
            // Runs whether the upload succeeded or threw, so the local copy does not outlive the
            // call.
            signed.delete();
        }
    }

    private static void sign(String pdfPath, String sealPath, SealSigner signer, File signed) throws Exception {
        KeyPair keyPair = keyPair();
        X509Certificate cert = certificate(signer.getSignerId(), keyPair);
        // try-with-resources closes the options, output, image stream and document in reverse
        // order. SignatureOptions stays open until saveIncremental has finished, because the whole
        // signing happens inside this block.
        try (PDDocument doc = PDDocument.load(new File(pdfPath)); InputStream image = new FileInputStream(sealPath);
             OutputStream out = new FileOutputStream(signed); SignatureOptions options = new SignatureOptions()) {
            // A null page means page 1. Pages are 1-based here but 0-based in PDFBox, hence pageNo
            // - 1 below; a page past the end makes getPage throw.
            int pageNo = signer.getSignerSignPage() == null ? 1 : signer.getSignerSignPage();
            PDRectangle box = doc.getPage(pageNo - 1).getMediaBox();
            // the seal image is the signature's appearance, at the signer's place (y from the top of the page)
            PDVisibleSignDesigner designer = new PDVisibleSignDesigner(doc, image, pageNo);
            // Example: a 595-point-wide page shown 800 units wide gives sx = 595 / 800 = 0.74375,
            // so an x of 400 becomes 297.5 points.
            float sx = scale(box.getWidth(), signer.getContentWidth());
            float sy = scale(box.getHeight(), signer.getContentHeight());
            // A null coordinate becomes 0, the page's corner on that axis.
            designer.xAxis(value(signer.getSignerSignX()) * sx).yAxis(value(signer.getSignerSignY()) * sy);
            // The seal is resized only when both sizes are given; otherwise the designer keeps the
            // size it took from the image.
            if (signer.getSealWidth() != null && signer.getSealHeight() != null) {
                designer.width(signer.getSealWidth() * sx).height(signer.getSealHeight() * sy);
            }
            PDVisibleSigProperties properties = new PDVisibleSigProperties().signerName(signer.getSignerId()).page(pageNo)
                    .visualSignEnabled(true).setPdVisibleSignature(designer);
            // Builds the appearance from the designer; this has to happen before the properties go
            // into the options.
            properties.buildSignature();
            options.setVisualSignature(properties);
            // 0-based index of the page that carries the visual signature.
            options.setPage(pageNo - 1);

            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // Detached PKCS#7 means the signature field holds a CMS structure computed over the
            // document's byte ranges, not the bytes themselves.
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(signer.getSignerId());
            signature.setSignDate(Calendar.getInstance());
            // The lambda is PDFBox's SignatureInterface. During saveIncremental it receives the
            // bytes to be signed and returns the CMS bytes, which PDFBox writes into the space
            // reserved for the signature.
            doc.addSignature(signature, content -> {
                try {
                    ContentSigner contentSigner = new JcaContentSignerBuilder(ALGORITHM).build(keyPair.getPrivate());
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(contentSigner, cert));
                    generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
                    // false keeps the content out of the CMS (detached). The certificate is
                    // embedded so a reader can check the signature without any other input.
                    return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
                } catch (Exception e) {
                    // Bouncy Castle's checked exceptions are wrapped because the interface method
                    // may only throw IOException.
                    throw new IOException("signing failed: " + e.getMessage(), e);
                }
            }, options);
            doc.saveIncremental(out);
        }
    }

    private static float scale(float pageSize, Integer contentSize) {
        // A null or non-positive content size gives a scale of 1, which treats front-end units as
        // points and avoids dividing by zero.
        return contentSize == null || contentSize <= 0 ? 1f : pageSize / contentSize;
    }

    private static float value(Double d) {
        // A null coordinate is read as 0.
        return d == null ? 0f : d.floatValue();
    }

    private static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for the signer, valid for a year from now. */
    private static X509Certificate certificate(String signerId, KeyPair keyPair) throws Exception {
        // The signer id becomes the common name. Issuer and subject are the same name, so the
        // certificate is self-signed.
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, signerId).build();
        Date from = new Date();
        // 365 days in milliseconds is 365 × 24 × 3600 × 1000 = 31,536,000,000, beyond int range,
        // so the first factor is a long.
        Date to = new Date(from.getTime() + 365L * 24 * 3600 * 1000);
        // The serial number is taken from System.nanoTime at creation.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()), from, to, name,
                keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(ALGORITHM).build(keyPair.getPrivate())));
    }
}
