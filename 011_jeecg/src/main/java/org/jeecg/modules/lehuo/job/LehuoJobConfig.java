package org.jeecg.modules.lehuo.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the file library's jobs with the server's Quartz scheduler. The files the library
 * still lacks something for are taken up every few minutes: metadata (every 5 minutes, a batch
 * each run; the supplement every 10, 100 files a run), covers, width and height and the captions'
 * .srt files (every 10 minutes), the captions' screenshots (every 30 minutes). The jobs that go
 * through every file run once an hour: the full scan of the library, the videos' screenshots,
 * the conversion to mp4 and the count of the subjects' words in the captions.
 */
@Configuration
public class LehuoJobConfig {

    private static JobDetail job(Class<? extends Job> type, String name) {
        return JobBuilder.newJob(type).withIdentity(name, "lehuo").storeDurably().build();
    }

    private static Trigger trigger(JobDetail job, String cron) {
        return TriggerBuilder.newTrigger().forJob(job).withIdentity(job.getKey().getName(), "lehuo")
                .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
    }

    @Bean
    public JobDetail scanCbaFilesJobDetail() {
        return job(ScanCbaFilesJob.class, "scanCbaFilesJob");
    }

    @Bean
    public Trigger scanCbaFilesJobTrigger() {
        return trigger(scanCbaFilesJobDetail(), "0 0 * * * ?");
    }

    @Bean
    public JobDetail scanCbaFileCaptionJobDetail() {
        return job(ScanCbaFileCaptionJob.class, "scanCbaFileCaptionJob");
    }

    @Bean
    public Trigger scanCbaFileCaptionJobTrigger() {
        return trigger(scanCbaFileCaptionJobDetail(), "0 2/10 * * * ?");
    }

    @Bean
    public JobDetail screenshotVideoJobDetail() {
        return job(ScreenshotVideoJob.class, "screenshotVideoJob");
    }

    @Bean
    public Trigger screenshotVideoJobTrigger() {
        return trigger(screenshotVideoJobDetail(), "0 20 * * * ?");
    }

    @Bean
    public JobDetail screenshotForCaptionJobDetail() {
        return job(ScreenshotForCaptionJob.class, "screenshotForCaptionJob");
    }

    @Bean
    public Trigger screenshotForCaptionJobTrigger() {
        return trigger(screenshotForCaptionJobDetail(), "0 15/30 * * * ?");
    }

    @Bean
    public JobDetail generateCbaFilesThumbJobDetail() {
        return job(GenerateCbaFilesThumbJob.class, "generateCbaFilesThumbJob");
    }

    @Bean
    public Trigger generateCbaFilesThumbJobTrigger() {
        return trigger(generateCbaFilesThumbJobDetail(), "0 4/10 * * * ?");
    }

    @Bean
    public JobDetail filesReadWidthHeightJobDetail() {
        return job(FilesReadWidthHeightJob.class, "filesReadWidthHeightJob");
    }

    @Bean
    public Trigger filesReadWidthHeightJobTrigger() {
        return trigger(filesReadWidthHeightJobDetail(), "0 6/10 * * * ?");
    }

    @Bean
    public JobDetail fileMetadataJobDetail() {
        return job(FileMetadataJob.class, "fileMetadataJob");
    }

    @Bean
    public Trigger fileMetadataJobTrigger() {
        return trigger(fileMetadataJobDetail(), "0 1/5 * * * ?");
    }

    /** The job reads its batch size from the job data: 100 files a run, its own default. */
    @Bean
    public JobDetail fileMetadataSupplementJobDetail() {
        return JobBuilder.newJob(FileMetadataSupplementJob.class).withIdentity("fileMetadataSupplementJob", "lehuo")
                .usingJobData("batchSize", 100).storeDurably().build();
    }

    @Bean
    public Trigger fileMetadataSupplementJobTrigger() {
        return trigger(fileMetadataSupplementJobDetail(), "0 8/10 * * * ?");
    }

    @Bean
    public JobDetail videoConvertToMp4JobDetail() {
        return job(VideoConvertToMp4Job.class, "videoConvertToMp4Job");
    }

    @Bean
    public Trigger videoConvertToMp4JobTrigger() {
        return trigger(videoConvertToMp4JobDetail(), "0 40 * * * ?");
    }

    @Bean
    public JobDetail analysisWordCountJobDetail() {
        return job(AnalysisWordCountJob.class, "analysisWordCountJob");
    }

    @Bean
    public Trigger analysisWordCountJobTrigger() {
        return trigger(analysisWordCountJobDetail(), "0 50 * * * ?");
    }
}
