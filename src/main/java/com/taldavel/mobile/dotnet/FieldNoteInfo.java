/*
 * Carries one field note to and from the .NET side as public fields: its entity id and name, text,
 * kind, sent flag, and its photos and recordings both as paths and as Base64 strings.
 */
package com.taldavel.mobile.dotnet;

import java.util.ArrayList;

/**
 * Bridge to .NET to marshall field note data around
 */
public class FieldNoteInfo {

    public String createdDateTime;
    public Integer kind;
    public String entityId;
    public String entityName;
    public String id;
    public String note;
    public boolean sent;

    public ArrayList<String> photoPaths;
    public ArrayList<String> recordingPaths;

    public ArrayList<String> photosBase64;
    public ArrayList<String> recordingsBase64;
}
