package com.evberel.helper;

import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.util.Vector;

/**
 * Checks the signature types a workstep asks for against the types this app can capture
 * (biometric signature, transaction code and picture).
 */
public class SigTypeChecker
{
    /**
     * Whether the signature type given by the parameters (or by the allowed types, which win) is
     * one this app supports.
     */
    public static boolean check4SupportedSigType(Bundle params, AllowedSignatureTypes allowedSigTypes)
    {
        SigType sigType = SignatureParams.getSigType(params, allowedSigTypes);
        return sigType == SigType.biometricsignature || sigType == SigType.transactioncode
                || sigType == SigType.picture;
    }

    /**
     * True if every signature asks for a supported signature type (no signatures count as
     * supported), false as soon as one does not.
     */
    public static boolean check4UnsupportedSigTypes(Vector<Sig> signatures)
    {
        if (signatures == null)
            return true;

        for (Sig sig : signatures)
        {
            if (!check4SupportedSigType(sig.mParamsBundle, sig.mAllowedSigTypes))
                return false;
        }
        return true;
    }

    /**
     * True if a signature lists more than one allowed signature type (marked TOMUCHSIGTYPES
     * while parsing, which has already told the user).
     */
    public static boolean check4ToMuchSigTypesSet(Vector<Sig> signatures)
    {
        if (signatures == null)
            return false;

        for (Sig sig : signatures)
        {
            if (sig.mAllowedSigTypes != null && sig.mAllowedSigTypes.mSigType == SigType.TOMUCHSIGTYPES)
                return true;
        }
        return false;
    }
}
