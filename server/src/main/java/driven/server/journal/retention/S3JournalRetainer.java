/*
 * Uploads the .gz files under the journal directory's archive folder to an S3 bucket. Each file's
 * key is its path relative to that folder, and with local delete configured the file is removed
 * after a successful upload. Each retain() pass builds a fresh client from credentials read at
 * construction. exists() is checked first, so keys already in the bucket are skipped. Upload and
 * delete failures are logged per file, but a non-404 error from the existence check ends the whole
 * pass.
 */
package driven.server.journal.retention;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.PutObjectRequest;

import driven.server.DrivenServerProps;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class S3JournalRetainer extends JournalRetainer
{
  final AWSCredentials awsCredentials;
  final String s3ArchiveBucket;

  public S3JournalRetainer( DrivenServerProps drivenServerProps )
    {
    super( drivenServerProps );

    LOG.info( "S3 journal archive retention is enabled" );

    awsCredentials = new BasicAWSCredentials( drivenServerProps.getAwsAccessKey(), drivenServerProps.getAwsSecretKey() );
    s3ArchiveBucket = drivenServerProps.getArchiveRetentionS3Bucket();
    }

  @Override
  public void retain()
    {
    AmazonS3 s3 = new AmazonS3Client( awsCredentials );

    // A custom endpoint also switches to path-style addressing, with the bucket in the URL path
    // rather than the host name.
    if( drivenServerProps.getArchiveRetentionS3Endpoint() != null )
      {
      s3.setEndpoint( drivenServerProps.getArchiveRetentionS3Endpoint() );
      s3.setS3ClientOptions( S3ClientOptions.builder().setPathStyleAccess( true ).build() );
      }

    File directory = new File(drivenServerProps.getJournalDir(), "archive" );

    // With no archive folder yet, the pass does nothing.
    if( !directory.exists() )
      {
      return;
      }

    // Walks subfolders too, keeping only names ending in "gz".
    @SuppressWarnings("unchecked") Collection<File> localFiles = FileUtils.listFiles( directory, new String[]{"gz"}, true );

    for( File curFile : localFiles )
      {
      if( !curFile.isFile() )
        {
        continue;
        }

      // Example: folder /j/archive and file /j/archive/2015/a.gz give "/2015/a.gz", and the next
      // line strips the leading "/" to make key "2015/a.gz".
      String directoryName = curFile.getAbsolutePath().substring( directory.getAbsolutePath().length() );
      String prefix = directoryName.startsWith( "/" ) ? directoryName.substring( 1 ) : directoryName;
      String fileName = curFile.getAbsolutePath();
      // This call sits outside the try below, so a non-404 S3 error propagates out of retain().
      if( !exists( s3, s3ArchiveBucket, prefix ) )
        {
        LOG.info( "archiving {} -> s3:[{}]{}", fileName, s3ArchiveBucket, prefix );

        try
          {
          s3.putObject( new PutObjectRequest( s3ArchiveBucket, prefix, curFile ) );

          // Reached only after putObject returns, so a failed upload never deletes the local file.
          if( drivenServerProps.getArchiveRetentionLocalDelete() )
            {
            try
              {
              boolean delSuccess = curFile.delete();

              if( !delSuccess )
                {
                LOG.error( "could not delete local file {}", fileName );
                }
              else
                {
                LOG.info( "after successful archive, deleted local file {}", fileName );
                }
              }
            catch( Exception exception )
              {
              LOG.error( "failed to delete file: {}", fileName, exception );
              }
            }
          }
        catch( Throwable throwable )
          {
          LOG.error( "failed to put object: {} in {}", fileName, prefix, throwable );
          }
        }
      else
        {
        LOG.info( "file: " + fileName + " already exists in " + prefix );
        }
      }
    }

  /**
   * Returns true unless the metadata lookup fails with HTTP 404; any other S3 error is rethrown to
   * the caller.
   */
  public static boolean exists( AmazonS3 s3, String bucketName, String path )
    {
    boolean exists = true;

    try
      {
      s3.getObjectMetadata( bucketName, path );
      }
    catch( AmazonS3Exception s3e )
      {
      if( s3e.getStatusCode() == 404 )
        // i.e. 404: NoSuchKeyException
        exists = false;
      else
        // rethrow all others
        throw s3e;
      }
    return exists;
    }

}
