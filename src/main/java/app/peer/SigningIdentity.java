package app.peer;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Represents an identity which can be used to generate signature for message authentication.
 */
public class SigningIdentity implements Parcelable {

    private String userId;

    private PrivateKey privateKey;

    private PublicKey publicKey;

    private String alias;

    public static final Creator<SigningIdentity> CREATOR = new Creator<SigningIdentity>() {
        @Override
        public SigningIdentity createFromParcel(Parcel in) {
            return new SigningIdentity(in);
        }

        @Override
        public SigningIdentity[] newArray(int size) {
            return new SigningIdentity[size];
        }
    };

    protected SigningIdentity(Parcel in) {
        userId = in.readString();

        byte[] privateKeyBytes = new byte[in.readInt()];
        in.readByteArray(privateKeyBytes);
        try {
            privateKey = PeerManager.parsePrivateKey(privateKeyBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        byte[] publicKeyBytes = new byte[in.readInt()];
        in.readByteArray(publicKeyBytes);
        try {
            publicKey = PeerManager.parsePublicKey(publicKeyBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        alias = in.readString();
    }

    public SigningIdentity(String userId, PrivateKey privateKey, PublicKey publicKey) {
        this.userId = userId;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * Gets private key associated with this signing identity.
     *
     * @return the private key
     */
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Gets public key associated with this signing identity.
     *
     * @return the public key
     */
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Gets the alias of the private key.
     *
     * @return the alias name
     */
    public String getAlias() {
        return this.alias;
    }

    /**
     * Gets the user id associated with this signing identity.
     *
     * @return the user id
     */
    public String getUserId() {
        return this.userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Generates signature using the raw data and signing keys from this identity.
     *
     * @param rawData the content need to be signed
     * @return the signature bytes
     * @throws Exception if signing action failed
     */
    public byte[] sign(byte[] rawData) throws Exception {
        Signature signature = Signature.getInstance("MD5WithRSA");
        signature.initSign(this.privateKey);
        signature.update(rawData);
        return signature.sign();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        byte[] privateKeyBytes = privateKey.getEncoded();
        dest.writeInt(privateKeyBytes.length);
        dest.writeByteArray(privateKeyBytes);
        byte[] publicKeyBytes = publicKey.getEncoded();
        dest.writeInt(publicKeyBytes.length);
        dest.writeByteArray(publicKeyBytes);
        dest.writeString(alias);
    }

}
