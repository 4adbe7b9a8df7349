// Stand-in for the timestamp server that jsign asks when it signs (timestamp.sectigo.com, Authenticode
// timestamps), for machines that cannot reach it. It signs the data of each request with a throwaway key made
// at start. jsign reaches it as an HTTP proxy: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ...
// Start: java -cp target/gdi-datensicherung.jar stubs.tsa.TimestampServer PORT
package stubs.tsa;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class TimestampServer {

    public static ServerSocket start(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Timestamp stand-in");
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()));
        // Plain HTTP on a socket: a proxied request names the host with an empty path, which HttpServer refuses.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int length = 0;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    // Request: SEQUENCE { type, ContentInfo { data, OCTET STRING (the signature to stamp) } }
                    ASN1Sequence request = ASN1Sequence.getInstance(Base64.decode(in.readNBytes(length)));
                    byte[] data = ASN1OctetString.getInstance(ContentInfo.getInstance(request.getObjectAt(1)).getContent()).getOctets();
                    CMSSignedDataGenerator signed = new CMSSignedDataGenerator();
                    signed.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
                    signed.addCertificate(cert);
                    byte[] response = Base64.encode(signed.generate(new CMSProcessableByteArray(data), true).getEncoded());
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + response.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(response);
                } catch (Exception e) {
                    // next request
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
