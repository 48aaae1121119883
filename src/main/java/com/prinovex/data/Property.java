/*
 * Holds a summary of one listing: image paths, address, status, price, coordinates, sizes, counts
 * and an id.
 */
package com.prinovex.data;

public class Property {
    public String LargeImagePath;
    public String LargeImage;
    public String Image;
    public int ImageCount;
    public String FullStreetAddress;
    public String City;
    public String ZipCode;
    public String ListingID;
    public String ListOfficeName;
    public String ListingStatus;
    public double ListPrice;
    public double latitude;
    public double longitude;
    public double BathsTotal;
    public double BedroomsTotal;
    public long BuildingSize;
    public long LotSizeSQFT;
    public long FavouriteCount;
    public long ViewCount;
    public long propertyId;

    /**
     * These four mutable flags all start false. Nothing in this class sets or reads them, so their
     * meaning lies with the code that uses Property.
     */
    public boolean bDownloading=false;
    public boolean bLargeDownloading=false;
    public boolean bListDownloading=false;
    public boolean bFavoriting=false;
}
