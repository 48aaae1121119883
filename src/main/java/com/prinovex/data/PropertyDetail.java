/*
 * Holds the full record for one listing, a wider set than Property. It covers photo folders and
 * count, remarks, closing data, address parts, coordinates, features, year built and list-agent
 * contact fields, all as public fields with no logic.
 */
package com.prinovex.data;

public class PropertyDetail {
    public String OriginalFolder;
    public String SmallFolder;
    public int TotalPhotoCount;
    /**
     * IsFavourite is a String, not a boolean, so callers must compare its text to decide the
     * favourite state.
     */
    public String IsFavourite;
    public long FavouriteCount;
    public long ViewCount;
    public String PublicRemarks;
    public String MemberRemarks;
    /**
     * ClosePrice and ClosingDate are text while ListPrice is a double, so they must be parsed
     * before any arithmetic.
     */
    public String ClosePrice;
    public String ClosingDate;
    public String ListingID;
    public String FullStreetAddress;
    public String City;
    public String Area;
    public String State;
    public String ZipCode;
    public double latitude;
    public double longitude;
    public double ListPrice;
    public double GarageSpacesTotal;
    public double BathsTotal;
    public double BedroomsTotal;
    public String LotDescription;
    public String ParkingFeatures;
    /**
     * YearBuilt is also text, so a missing or non-numeric year is kept as given.
     */
    public String YearBuilt;
    public long LotSizeSQFT;
    public long BuildingSize;
    public String County;
    public int ImageCount;
    public String PropertySubType;
    public String BuildersTractName;
    public String ListingModificationDate;
    public long id;
    public String ListAgentLicenseNumber;
    public String ListAgentFirstName;
    public String ListAgentLastName;
    public String ListAgentDirectPhone;
    public String ListAgentCellPhone;
    public String ListAgentEmail;
    public String ListOfficeName;
    public String ListingStatus;
}
