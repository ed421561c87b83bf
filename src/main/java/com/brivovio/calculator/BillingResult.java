package com.brivovio.calculator;

// the outcome of a billing call: response 0 is a success
public class BillingResult
{
    private final int response;
    private final String message;

    public BillingResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess()
    {
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
